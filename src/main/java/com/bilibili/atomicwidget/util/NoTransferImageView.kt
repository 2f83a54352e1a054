/*
 * An image view that can be used inside RemoteViews and is built on a context pinned to the
 * device's stable density. Resources it inflates or loads therefore resolve at that density, even
 * when the current display density differs.
 */
package com.bilibili.atomicwidget.util

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.RemoteViews
import androidx.appcompat.widget.AppCompatImageView

@RemoteViews.RemoteView
class NoTransferImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(toStableDensityContext(context), attrs, defStyle) {
    companion object {
        // Returns a context whose configuration uses the device's stable density.
        private fun toStableDensityContext(wrapped: Context): Context {
            val oriResource = wrapped.resources
            val oriDisplayMetrics = oriResource.displayMetrics
            val newConfiguration = Configuration(oriResource.configuration)
            // When the densities already match, the original context is returned unchanged; e.g.
            // current 480 with stable 420 yields a new context at 420.
            return if (oriDisplayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                // Only a copy of the resources' Configuration is changed.
                newConfiguration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
                wrapped.createConfigurationContext(newConfiguration)
            } else {
                wrapped
            }
        }
    }
}
