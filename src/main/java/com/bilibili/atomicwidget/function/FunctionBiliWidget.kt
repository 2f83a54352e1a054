/*
 * An app widget provider that, on every update, pushes a fresh RemoteViews built from the
 * function_bili_widget42 layout to each given widget id; the custom views in that layout handle
 * their own clicks and config. When the last instance is removed, it clears the shared config
 * listeners and schedules a ProcessKillTask on the main thread.
 */
package com.bilibili.atomicwidget.function

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import app.widget.startup.ProcessKillTask
import app.widget.startup.WidgetConfigHelper
import com.bilibili.atomicwidget.R

class FunctionBiliWidget : AppWidgetProvider() {

    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun onUpdate(context: Context,
                          appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {

        // An empty id array makes this a no-op.
        for (appWidgetId in appWidgetIds) {
            val widgetView = RemoteViews(context.packageName, R.layout.function_bili_widget42)
            appWidgetManager.updateAppWidget(appWidgetId, widgetView)
        }
    }

    //When all the widgets are deleted from host
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetConfigHelper.listeners.clear()
        // Dropping pending callbacks first leaves at most one kill task queued through this
        // handler.
        mainHandler.removeCallbacksAndMessages(null)
        // The task runs 2000 ms later on the main looper.
        mainHandler.postDelayed(ProcessKillTask(context), 2000L)
    }

    //When the widget is added to the host
    override fun onEnabled(context: Context) {
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
