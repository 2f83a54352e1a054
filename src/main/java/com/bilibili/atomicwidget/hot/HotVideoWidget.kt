/*
 * Provider for the hot-video home-screen widget. onUpdate pushes a fresh widget_hot_video
 * RemoteViews to every given id. An "ActionReceiverRefresh" broadcast marks recycler_view data as
 * changed for all of this provider's instances and reruns onUpdate for them. When the last
 * instance goes, onDisabled clears the WidgetConfigHelper listeners and schedules HotVideoKillTask
 * on the main looper.
 */
package com.bilibili.atomicwidget.hot

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast

import app.widget.startup.WidgetConfigHelper
import app.widget.hot.HotVideoKillTask

import com.bilibili.atomicwidget.R

/**
 * Implementation of App Widget functionality.
 */
class HotVideoWidget : AppWidgetProvider() {
  private val mainHandler = Handler(Looper.getMainLooper());
  val widgetTag = "HotVideoWidget";

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      val views = RemoteViews(context.packageName, R.layout.widget_hot_video)
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }

  override fun onEnabled(context: Context) {
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    WidgetConfigHelper.listeners.clear()
    // Pending callbacks are dropped first, so only one kill task stays queued on this handler; it
    // runs after 2000 ms.
    mainHandler.removeCallbacksAndMessages(null)
    mainHandler.postDelayed(HotVideoKillTask(context, this), 2000)
  }
  override fun onReceive(context: Context?, intent: Intent?) {
    if (intent != null && intent.action == "com.example.android.VideoBiliWidget.Click_ACTION") {
      // A click broadcast without the extra reports index 0.
      val viewIndex = intent.getIntExtra("com.example.android.VideoBiliWidget.EXTRA_ITEM", initialValue);
      Toast.makeText(context, "Touched view $viewIndex", Toast.LENGTH_SHORT).show();
    } else if (intent != null && intent.action == "ActionReceiverRefresh") {
      val mgr = AppWidgetManager.getInstance(context)
      val appWidgetIds = mgr.getAppWidgetIds(
        context?.let {ComponentName(it.packageName, HotVideoWidget::class.java.name)
      })
      mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.recycler_view);
      context?.let { onUpdate(it, mgr, appWidgetIds) };
    }
    // Called after the custom branches, so the standard dispatch to onUpdate, onDisabled and the
    // rest still happens.
    super.onReceive(context, intent)
  }

  companion object {
    const val initialValue = 0
  }
}
