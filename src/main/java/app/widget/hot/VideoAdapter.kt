/*
 * Shows a two-row window of a video list in a RecyclerView, starting at offset. setVideos swaps in
 * a new list and resets the window to its start. getItemCount sizes the window, and
 * onBindViewHolder fills each row from videos[position + offset], loading the cover through Glide.
 * onCreateViewHolder must run before covers load, because it records the cover size and the
 * application context that binding uses. Each row's click goes to a VideoItemClickListener that
 * reads the same list and offset.
 */
package app.widget.hot

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.format.NumberFormatter
import com.bilibili.atomicwidget.R
import com.bilibili.atomicwidget.dao.VideoItem
import com.bilibili.atomicwidget.hot.HotImageView
import com.bumptech.glide.Glide
import unnamed.RoundedCornersTransformation
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RemoteViews.RemoteView
class VideoAdapter : RecyclerView.Adapter<VideoAdapter.ViewHolder>() , ItemTypeProvider {
    var videos: List<VideoItem> = ArrayList<VideoItem>()
    var items:List<VideoItem>? = null
    /**
     * Cover size in pixels, read from dimension resources whenever a holder is created and written
     * into each image request URL.
     */
    private var coverWidth = 0
    private var coverHeight = 0
    @RemoteViews.RemoteView
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverView: HotImageView = view.findViewById(R.id.cover)
        val titleView: TextView = view.findViewById(R.id.title)
        val playView: TextView = view.findViewById(R.id.play)
        val danmakuView: TextView = view.findViewById(R.id.danmaku)
        val durationView: TextView = view.findViewById(R.id.duration)
    }

    var offset : Int = 0
    var context : Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view  = LayoutInflater.from(parent.context).inflate(R.layout.view_items, parent, false)
        coverWidth = view.context.resources.getDimension(R.dimen.dp_130).toInt()
        coverHeight = view.context.resources.getDimension(R.dimen.dp_73).toInt()
        context = parent.rootView.context.applicationContext
        Log.i("HotVideoLayout",coverWidth.toString()+"，"+coverHeight.toString())
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Rows left from offset, capped at 2. With 5 videos, offset 3 gives 2, offset 4 gives 1
        // and offset 5 gives 0; an empty list gives 0.
        return if (offset>videos.size-2 ){
            if (offset == videos.size-1)
                1
            else
                0
        }else{
            2
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Skips the row, leaving its previous content, when position + offset is past the end of
        // the list.
        if (videos.size<=(position+offset)){
            Log.w("VideoAdapter", "VideoAdapter onBindViewHolder error:Index out of range")
            return
        }
        val item = videos[position+offset]
        val context : Context = holder.itemView.context
        holder.titleView.text = item.title
        holder.danmakuView.text = NumberFormatter.formatCount(item.danmaku, context)
        holder.durationView.text = item.duration
        holder.playView.text = NumberFormatter.formatCount(item.play.toInt(), context)

        val imgUrl = "${item.cover}@${coverWidth}w_${coverHeight}h_1e_1c_85q.webp"
        try {
            // Loads nothing while the context saved by onCreateViewHolder is null; exceptions
            // thrown while starting the load are logged with their full stack trace.
            this.context?.apply {
                Glide.with(this)
                        .asBitmap()
                        .load(imgUrl)
                        .transform(RoundedCornersTransformation(this, 2))
                        .into(holder.coverView)
            }
        }catch (e: Exception){
            val out = ByteArrayOutputStream()
            e.printStackTrace(PrintStream(out))
            val exceptionAsString = out.toString()
            Log.e("Glide_error",exceptionAsString)
        }
        holder.itemView.setOnClickListener(VideoItemClickListener(holder,this))
    }

    /**
     * 设置视频列表
     */
    // The JVM name keeps it apart from the videos property's setter.
    @JvmName("setVideoList")
    fun setVideos(videos: List<VideoItem>?) {
        // A null or empty list is ignored, so the current rows and offset stay as they are.
        if (videos.isNullOrEmpty()) {
            return
        }
        this.videos = videos
        offset = 0
        notifyDataSetChanged()
    }

}
