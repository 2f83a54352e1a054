package app.widget.hot

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log

object CommonUtils {
    /**
     * Starts the intent in a new task on the default display; a missing handler app is only logged.
     */
    @JvmStatic
    fun startActivity(context: Context, intent: Intent) {
        try {
            // Zero animation resources start the activity with no transition.
            val options = ActivityOptions.makeCustomAnimation(context, 0, 0)
            options.launchDisplayId = 0
            // This flag is needed when the context isn't an activity. It is added to the caller's
            // own intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, options.toBundle())
        } catch (e: ActivityNotFoundException) {
            Log.w("CommonUtils", e)
        }
    }
}
