/*
 * Ends this process under the StandardAppWidget tag when AppUtils reports the app is not running.
 */
package app.widget.startup

import android.content.Context
import app.util.AppUtils

class ProcessKillTask(private val context: Context): Runnable {
    override fun run() {
        //应用未在运行时结束当前进程
        if (!AppUtils.isAppRunning(context)){
            WidgetUtils.killSelfProcess("StandardAppWidget")
        }
    }
}
