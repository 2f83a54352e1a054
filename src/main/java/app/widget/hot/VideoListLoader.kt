/*
 * Fetches the popular video list on the calling thread and stores it in the factory's videos. Any
 * failure, such as no response or a missing data field, is logged and leaves an empty list.
 */
package app.widget.hot

import android.util.Log
import app.http.HttpFetcher
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.bilibili.atomicwidget.dao.VideoItem

class VideoListLoader(private val factory: VideoRemoteViewsFactory) : Runnable {
    override fun run() {
        val response = HttpFetcher.fetch("https://pre-app.videoservice.example/x/v2/show/popular/archive")?.body?.string()
        factory.videos = (try {
            JSON.parseArray((JSON.parseObject(response)["data"] as JSONObject).getJSONArray("list").toJSONString(), VideoItem::class.java)
        } catch (ex: Exception) {
            Log.i(factory.logTag, ex.toString())
            ArrayList<VideoItem>()
        }) as ArrayList<VideoItem>
    }
}
