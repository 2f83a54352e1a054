/*
 * Shows a horizontal, paged strip of videos with a button that opens the home screen and a refresh
 * button. Construction inflates the layout, fills the adapter from the SharedPreferences cache and
 * schedules a background check; each STATE_SHOWN event repeats that check. Network work runs on
 * BackgroundExecutor, and results return through post, so the adapter is touched only on the
 * view's thread. Each successful fetch stores the list JSON and a timestamp, which needVideoUpdate
 * uses to throttle requests.
 */
package com.bilibili.atomicwidget.hot

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews

import androidx.recyclerview.widget.LinearLayoutManager

import app.util.AppUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import app.widget.startup.WidgetConfigHelper
import app.widget.hot.VideoAdapter
import app.common.executor.BackgroundExecutor
import app.http.HttpFetcher

import com.evmerel.widget.common.IVivoWidgetBase
import com.bilibili.atomicwidget.R
import com.bilibili.atomicwidget.dao.VideoItem
import widgethost.view.base.impl.ComponentWidgetHostView

@RemoteViews.RemoteView
class HotVideoLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), IVivoWidgetBase {

  companion object {
    const val SP_NAME = "bili_HotVideoWidget"
    private const val KEY_VIDEO_UPDATE_TS = "video_update_ts"
    private const val KEY_VIDEO_LIST = "video_list"
    const val TAG = "HotVideoLayout"
  }

  /**
   * Adapter state used here: videos is the shown list, offset is the first shown index, and items
   * is a fetched batch waiting to replace videos.
   */
  private val mVideoAdapter = VideoAdapter()

  init {
    init()
  }

  override fun onWidgetStateChange(state: Int, bundle: Bundle?) {
    Log.i(TAG,"State$state")
    // Only the shown state triggers the config refresh and the possible network reload; the other states
    // are just logged.
    if (state == ComponentWidgetHostView.STATE_SHOWN) {
      WidgetConfigHelper.refreshIfExpired(context)
      loadVideosFromNetIfNeed()
    }
  }

  override fun updateWidgetId(widgetId: Int) {
  }

  override fun getWidgetDeepShortcutsData(): String {
    return "null"
  }

  override fun onWidgetColorChange(
    color: String?,
    bundle: Bundle?,
  ) {

  }

  private fun openHome() {
    val uri = AppUtils.toUri("bilibili://home")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    try {
      // Zero animation resources mean no custom transition, and display 0 is the default display.
      // NEW_TASK lets a non-activity context start it.
      val options = ActivityOptions.makeCustomAnimation(context, 0, 0)
      options.launchDisplayId = 0
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent, options.toBundle())
    } catch (e: ActivityNotFoundException) {
      Log.w("CommonUtils", e)
    }
  }

  private fun onRefreshClick() {
    val adapter = mVideoAdapter
    // With no videos shown yet, always fetch from the network.
    var needLoadVideoFromNet = true
    if (adapter.videos.isNotEmpty()) {
      adapter.offset += 2
      needLoadVideoFromNet = false
      // Example with 10 videos: clicks move offset to 2 and then 4. At 6 and 8, which are above
      // 10-6=4, a fetch is requested only if no batch is pending. At 10, which is above 9, offset
      // wraps to 0.
      if (adapter.offset > adapter.videos.size - 6) {
        needLoadVideoFromNet = (null == adapter.items || adapter.items!!.isEmpty())
      }
      if (adapter.offset > adapter.videos.size - 1) {
        adapter.offset = 0
        // Without a pending batch, the same list simply restarts from the beginning.
        if (null != adapter.items && adapter.items!!.isNotEmpty()) {
          adapter.videos = adapter.items!!
          adapter.items = null
        }
      }
      adapter.notifyDataSetChanged()
    }
    if (needLoadVideoFromNet) {
      BackgroundExecutor.execute(3) {
        fetchAndPostVideos()
      }
    }
  }

  /**
   * Null or empty results are dropped. An empty adapter gets the list at once; otherwise it waits
   * in items until the next wrap in onRefreshClick.
   */
  private fun onVideosLoaded(videos: List<VideoItem>?) {
    val adapter = mVideoAdapter
    if (null != videos && videos.isNotEmpty()) {
      if (adapter.videos.isEmpty()) {
        adapter.setVideos(videos)
      } else {
        adapter.items = videos
      }
    }
  }

  private fun needVideoUpdate(): Boolean {
    val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    val ts = sp.getLong(KEY_VIDEO_UPDATE_TS, 0L)
    // Skips the update when the last save was 0 to hotUpdateInterval hours ago. For example, an
    // interval of 2 gives 7,200,000 ms, so a save one hour ago returns false, while a future
    // timestamp forces an update.
    if (System.currentTimeMillis() - ts >= 0 && System.currentTimeMillis() - ts <= (WidgetConfigHelper.config.hotUpdateInterval * 3600 * 1000)) {
      return false
    }
    return true
  }

  private fun requestVideosData(): List<VideoItem>? {
    val url = "https://app.bilibili.com/x/v2/show/popular/archive"
    var videos: MutableList<VideoItem>? = null
    // Any failure, whether from the request, a missing data object or a parse error, is logged and
    // yields null. The cache is written only after parsing succeeds.
    try {
      val response = HttpFetcher.fetch(url)
      val body = response?.body?.string()
      val data = JSON.parseObject(body).get("data") as JSONObject
      val listJSONArrayStr = data.getJSONArray("list").toJSONString()
      videos = JSON.parseArray(listJSONArrayStr, VideoItem::class.java)
      saveVideo(listJSONArrayStr)
    } catch (e: Exception) {
      Log.w(TAG, e)
    }
    return videos
  }

  private fun init() {
    val includeView = LayoutInflater.from(context).inflate(R.layout.layout_hot_video, this)
    val recyclerView = includeView.findViewById<HotRecycleView>(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    recyclerView.adapter = mVideoAdapter
    // Cached videos are shown first so the view has content before any network reply.
    mVideoAdapter.setVideos(loadVideoFromSp())
    loadVideosFromNetIfNeed()

    includeView.findViewById<View>(R.id.hot_card_btn).setOnClickListener {
      openHome()
    }
    includeView.findViewById<View>(R.id.refresh_btn).setOnClickListener {
      onRefreshClick()
    }
  }

  private fun fetchAndPostVideos() {
    val videos = requestVideosData()
    post {
      onVideosLoaded(videos)
    }
  }

  private fun loadVideoFromSp(): List<VideoItem>? {
    val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    return try {
      JSON.parseArray(sp.getString(KEY_VIDEO_LIST, ""), VideoItem::class.java)
    } catch (e: Exception) {
      Log.w(TAG, e)
      null
    }
  }

  private fun loadVideosFromNetIfNeed() {
    BackgroundExecutor.execute(3) {
      loadVideosFromNetIfNeedInBackground()
    }
  }

  private fun loadVideosFromNetIfNeedInBackground() {
    if (needVideoUpdate()) {
      val videos = requestVideosData()
      // Unlike the refresh path, a result here replaces the shown list directly instead of waiting
      // in items.
      post {
        if (null != videos) {
          mVideoAdapter.setVideos(videos)
        }
      }
    }
  }

  private fun saveVideo(videoStr: String) {
    val editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
    editor.putLong(KEY_VIDEO_UPDATE_TS, System.currentTimeMillis())
    editor.putString(KEY_VIDEO_LIST, videoStr)
    editor.apply()
  }

}
