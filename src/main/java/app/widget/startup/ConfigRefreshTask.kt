/*
 * Runnable wrapper that lets the config fetch run on a background executor.
 */
package app.widget.startup

import android.content.Context

class ConfigRefreshTask(private val context: Context): Runnable {
    override fun run() {
        WidgetConfigHelper.fetchConfig(context)
    }
}
