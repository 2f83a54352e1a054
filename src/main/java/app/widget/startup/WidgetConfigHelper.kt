/*
 * Holds the widget configuration and its listeners for the whole process. refreshIfExpired checks
 * a saved timestamp and queues a fetch on a background executor. fetchConfig downloads and parses
 * the config, saves the timestamp and notifies every listener.
 */
package app.widget.startup

import android.content.Context
import android.util.Log
import app.common.executor.BackgroundExecutor
import app.http.HttpFetcher
import com.alibaba.fastjson.JSON
import com.bilibili.atomicwidget.dao.ConfigData
import com.bilibili.atomicwidget.dao.FunctionModel

object WidgetConfigHelper {
    val listeners: MutableSet<ConfigListener> = mutableSetOf()
    var config: ConfigData = ConfigData()

    fun refreshIfExpired(context: Context){
        val sp = context.getSharedPreferences("biliWidget", Context.MODE_PRIVATE)
        val ts = sp.getLong("config_update_ts", 0L) // 配置上次更新时间
        val diff = System.currentTimeMillis() - ts
        // Refreshes when the clock is behind the saved time or the age exceeds
        // keywordUpdateInterval hours; with 2 hours the limit is 7,200,000 ms. A missing timestamp
        // reads as 0, so its age is the whole current time.
        if(diff < 0 || diff > (config.keywordUpdateInterval * 3600 * 1000)) {
            BackgroundExecutor.execute(3, ConfigRefreshTask(context))
        }
        Log.i("HotVideoLayout", ts.toString())
    }

    fun fetchConfig(context: Context) {
        try {
            val data = HttpFetcher.fetch("https://app.videoservice.example/x/resource/partner/popular/badge")?.body?.string()
            config = JSON.parseObject(data, FunctionModel::class.java).data ?: ConfigData()
            val sp = context.getSharedPreferences("biliWidget", Context.MODE_PRIVATE)
            sp.edit().putLong("config_update_ts", System.currentTimeMillis()).apply()
            listeners.map { it.onDataChange(config) }
        }catch (ex: Exception){
            Log.i("WidgetConfigHelper", ex.toString())
        }

    }
}
