/*
 * Supplies widget rows for a collection view from a video list that VideoListLoader replaces on
 * each onDataSetChanged. getViewAt builds one row per position with the title, a day or night text
 * colour and a click fill-in intent; positions outside the loaded list yield null. Ids are the
 * positions and are reported as stable.
 */
package app.widget.hot

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.util.AppUtils
import com.bilibili.atomicwidget.R
import com.bilibili.atomicwidget.dao.VideoItem

class VideoRemoteViewsFactory(context: Context) : RemoteViewsService.RemoteViewsFactory {
    var videos = ArrayList<VideoItem>()
    private val context: Context? = context
    val logTag = "VideoRemoteViewsFactory"
    override fun onCreate() {
        videos = ArrayList()
    }

    override fun onDataSetChanged() {
        // The host calls this off the main thread and builds the rows once it returns, so the list
        // is loaded here before returning.
        VideoListLoader(this).run()
    }

    override fun onDestroy() {
        videos.clear()
    }

    override fun getCount(): Int {
        // Fixed at two rows whatever the list holds; getViewAt returns null for any row the list
        // cannot fill.
        return 2
    }

    @SuppressLint("RemoteViewLayout")
    override fun getViewAt(position: Int): RemoteViews? {
        return if (position < 0 || position >= videos.size) null else {
            val item = videos[position]
            val views = RemoteViews(context?.packageName, R.layout.view_items)
            views.setTextViewText(R.id.title, item.title)
            context?.apply {
                // The dark colour is chosen only when uiMode equals exactly the normal type
                // combined with night mode.
                views.setInt(
                        R.id.title,
                        "setTextColor",
                        getColor(
                                if (context?.applicationContext?.resources?.configuration?.uiMode == (Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES)) R.color.item_text_dark_color else R.color.item_text_color
                        )
                )
            }

            // A null uri gives an intent with no data. When the row is tapped, the host merges
            // this intent into the collection's pending-intent template, and the position travels
            // under the ACTION_VIEW extra key.
            val fillInIntent = Intent(Intent.ACTION_VIEW, item.uri?.let { AppUtils.toUri(it) })
            fillInIntent.putExtra(Intent.ACTION_VIEW, position)
            views.setOnClickFillInIntent(R.id.video, fillInIntent)
            views
        }
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
