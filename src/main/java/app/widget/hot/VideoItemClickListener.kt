package app.widget.hot

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils

class VideoItemClickListener(private val holder: VideoAdapter.ViewHolder, private val adapter: VideoAdapter) : View.OnClickListener {
    override fun onClick(v: View) {
        // The list is windowed by offset, so the adapter position is shifted before indexing;
        // out-of-range clicks, and clicks on a row with no position yet, are ignored.
        if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION && holder.bindingAdapterPosition + adapter.offset < adapter.videos.size) {
            val item = adapter.videos[holder.bindingAdapterPosition + adapter.offset]

            //点击参数，目前只构建不使用
            val extras = mutableMapOf<String, String?>()
            // The index is one-based: adapter position 0 at offset 3 gives "4".
            extras["index"] = (holder.bindingAdapterPosition + adapter.offset + 1).toString()
            extras["av_id"] = item.aid.toString()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = AppUtils.toUri(item.uri)
            CommonUtils.startActivity(v.context, intent)
        }
    }

}
