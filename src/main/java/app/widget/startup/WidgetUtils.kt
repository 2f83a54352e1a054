/*
 * Logs the current pid under the caller's tag and then kills this same process.
 */
package app.widget.startup

import android.os.Process
import android.util.Log

object WidgetUtils {
    @JvmStatic
    fun killSelfProcess(tag: String) {
        Log.i(tag, "killSelfProcess " + Process.myPid())
        Process.killProcess(Process.myPid())
    }
}
