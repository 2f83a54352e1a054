package com.bilibili.atomicwidget.function

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews
import app.util.AppUtils
import app.common.executor.BackgroundExecutor
import app.widget.startup.WidgetConfigHelper
import com.alibaba.fastjson.JSON
import com.evmerel.widget.common.IVivoWidgetBase
import widgethost.view.base.impl.ComponentWidgetHostView

/**
 * Search bar that opens in-app search prefilled with the configured default word and implements
 * the IVivoWidgetBase host callbacks.
 */
@RemoteViews.RemoteView
class SearchSpaceFunction @JvmOverloads constructor(context: Context,
                                                    attrs: AttributeSet? = null,
                                                    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), IVivoWidgetBase, View.OnClickListener {

    private val TAG = "SearchSpaceFunction"

    init {
        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The word goes into the JSON as an escaped string (a null word as ""), with the characters
        // that would end or alter the query value percent-encoded; for word abc this gives
        // search_default_word={ "word": "abc","show":"abc"}.
        val word = JSON.toJSONString(WidgetConfigHelper.config.searchDefaultWord ?: "")
                .replace("%", "%25").replace("&", "%26").replace("#", "%23").replace("+", "%2B")
        var conditionalUri =
                "bilibili://stardust-search?" + "search_default_word={ \"word\": " +
                        word + "," +
                        "\"show\":" + word + "}"
        val intent = Intent(Intent.ACTION_VIEW, AppUtils.toUri(conditionalUri))
        try {
            val options = ActivityOptions.makeCustomAnimation(context, 0, 0)
            options.launchDisplayId = 0
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, options.toBundle())
        } catch (e: ActivityNotFoundException) {
            Log.w("CommonUtils", e)
        }
        // After each search launch the config is refreshed off the main thread on background
        // executor 3.
        BackgroundExecutor.execute(3, Runnable { WidgetConfigHelper.fetchConfig(context) })
    }

    override fun getWidgetDeepShortcutsData(): String {
        // Returns the four-letter text "null", not a Kotlin null.
        return "null"
    }

    override fun onWidgetColorChange(color: String?, bundle: Bundle?) {

    }

    // the function which detect if widgets displays or hides
    override fun onWidgetStateChange(state: Int, bundle: Bundle?) {
        Log.i(TAG, "State" + state)
        // Only the shown state re-initializes the config; every other state is just logged.
        if (state == ComponentWidgetHostView.STATE_SHOWN) {
            Log.i("HotVideoLayout", "inner_method__State" + state)
            WidgetConfigHelper.refreshIfExpired(context)
        }
    }

    override fun updateWidgetId(widgetId: Int) {

    }
}
