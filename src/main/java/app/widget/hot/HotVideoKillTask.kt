/*
 * Runnable that ends this process, under the given hot-video widget's tag, when AppUtils reports
 * the app is not running.
 */
package app.widget.hot

import android.content.Context
import app.util.AppUtils
import app.widget.startup.WidgetUtils
import com.bilibili.atomicwidget.hot.HotVideoWidget

class HotVideoKillTask(private val context: Context, private val widget: HotVideoWidget) : Runnable {
    override fun run() {
        //应用未在运行时结束当前进程
        if (!AppUtils.isAppRunning(context)){
            WidgetUtils.killSelfProcess(widget.widgetTag)
        }
    }
}
