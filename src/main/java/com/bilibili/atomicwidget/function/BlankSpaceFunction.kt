/*
 * A LinearLayout usable inside RemoteViews that opens the home deep link in a new task when
 * tapped. It sets itself as its own click listener at construction, so the host layout needs no
 * click wiring.
 */
package com.bilibili.atomicwidget.function

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews
import app.util.AppUtils

@RemoteViews.RemoteView
class BlankSpaceFunction @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    LinearLayout(context, attrs, defStyle), View.OnClickListener {

    init {
        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val intent = Intent(Intent.ACTION_VIEW, AppUtils.toUri("bilibili://home"))
        try {
            // Zero for both animation resources means no custom transition, and launch display 0
            // is the default display.
            val options = ActivityOptions.makeCustomAnimation(context, 0, 0)
            options.launchDisplayId = 0
            // A view's context need not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, options.toBundle())
        } catch (e: ActivityNotFoundException) {
            // When no app handles the link, the tap only logs a warning and nothing opens.
            Log.w("CommonUtils", e)
        }
    }
}
