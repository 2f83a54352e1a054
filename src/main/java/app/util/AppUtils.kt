package app.util

import android.app.ActivityManager
import android.content.Context
import android.net.Uri

object AppUtils {
    @JvmStatic
    fun toUri(uriString: String): Uri = Uri.parse(uriString)

    /**
     * The app counts as running while it has a task of its own.
     */
    @JvmStatic
    fun isAppRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // appTasks lists only this app's own tasks, so another app's activity never counts.
        return manager.appTasks.isNotEmpty()
    }
}
