/*
 * A text view that shows the slogan from the shared widget config and keeps it current. It reads
 * the value at construction, joins WidgetConfigHelper.listeners while attached and leaves on
 * detach, so only attached views get onDataChange.
 */
package com.bilibili.atomicwidget.function

import android.content.Context
import android.util.AttributeSet
import android.widget.RemoteViews
import androidx.appcompat.widget.AppCompatTextView
import app.widget.startup.ConfigListener
import app.widget.startup.WidgetConfigHelper
import com.bilibili.atomicwidget.dao.ConfigData

@RemoteViews.RemoteView
class SloganTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle), ConfigListener {

    init {
        text = WidgetConfigHelper.config.slogan
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        WidgetConfigHelper.listeners.add(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        WidgetConfigHelper.listeners.remove(this)
    }


    override fun onDataChange(configData: ConfigData) {
        // post applies the text on the view's UI thread, whatever thread calls onDataChange.
        post { this.text = configData.slogan }
    }


}
