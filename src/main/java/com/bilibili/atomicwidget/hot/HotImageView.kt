/*
 * An image view that RemoteViews layouts may inflate, implementing the IVivoWidgetBase callbacks
 * as no-ops. Before the superclass sees the context, withStableDensity may swap it for one whose
 * configuration uses DisplayMetrics.DENSITY_DEVICE_STABLE. Drawables and dimensions then resolve
 * at the device's stable density rather than at a user-overridden one.
 */
package com.bilibili.atomicwidget.hot

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.RemoteViews

import androidx.appcompat.widget.AppCompatImageView

import common.widget.app.hot.VisibilityChangeListener

import com.evmerel.widget.common.IVivoWidgetBase

@RemoteViews.RemoteView
class HotImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
  AppCompatImageView(withStableDensity(context), attrs, defStyle), IVivoWidgetBase {

  private val TAG = "HotViewImageView"
  var visibilityChangeListener: VisibilityChangeListener? = null

  override fun onWidgetStateChange(state: Int, bundle: Bundle?) {
  }

  override fun updateWidgetId(widgetId: Int) {
  }

  override fun getWidgetDeepShortcutsData(): String {
    // Returns the four-letter text "null", not a null reference.
    return "null"
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
  }

  override fun onWidgetColorChange(
    color: String?,
    bundle: Bundle?,
  ) {
  }
}

// Switches the context to the device's stable density when the current density differs.
private fun withStableDensity(base: Context): Context {
  val resources = base.resources
  val metrics = resources.displayMetrics
  val config = Configuration(resources.configuration)

  if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
    // Only a copy of the base context's Configuration is changed.
    config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE

    // Example: at a current 480 dpi and a stable 420 dpi, the returned context's resources use
    // 420. At equal densities the base is returned unchanged.
    return base.createConfigurationContext(config)
  }
  return base
}
