/*
 * A widget tile that shows an icon and a label taken from its XML attributes and opens a deep link
 * chosen by that label when tapped. The constructor inflates function_item into itself. It then
 * reads functionIcon and functionText through a context pinned to the device's stable density, so
 * the icon resolves at one density whatever the current display scaling. The label is kept in
 * functionStr, and onClick later compares it with the dynamic, favorite and history strings.
 */
package com.bilibili.atomicwidget.function

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import app.util.AppUtils
import com.bilibili.atomicwidget.R
import com.bilibili.atomicwidget.util.NoTransferImageView

@RemoteViews.RemoteView
class HotFunctionItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    LinearLayout(context, attrs, defStyle), View.OnClickListener {
    private var image: NoTransferImageView
    private var text: TextView
    /**
     * Null when the functionText attribute is missing, in which case onClick falls back to the
     * default link.
     */
    private var functionStr: String? = null

    init {
        setOnClickListener(this)
        LayoutInflater.from(context).inflate(R.layout.function_item, this)
        image = findViewById(R.id.image)
        text = findViewById(R.id.text)
        var resources = context.resources
        var configuration = Configuration(resources.configuration)
        val densityDpi = resources.displayMetrics.densityDpi
        var viewContext = context
        // When the current density already equals the stable one, the original context is used
        // unchanged.
        if (densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            // Changes a copy of the current resources' configuration for the new context.
            viewContext = context.createConfigurationContext(configuration)
        }
        val typedArray = viewContext.obtainStyledAttributes(attrs, R.styleable.HotFunctionItem)
        image.setImageDrawable(typedArray.getDrawable(R.styleable.HotFunctionItem_functionIcon))
        //修改介绍文字
        functionStr = typedArray.getString(R.styleable.HotFunctionItem_functionText)
        text.text = functionStr
        // The TypedArray must not be read after recycling, so both reads have to come before this
        // call.
        typedArray.recycle()
    }

    override fun onClick(v: View?) {
        // Matching uses localized string values: a label equal to R.string.favorite opens the
        // favorite page, while any other label, including null, opens the hot-topic tab on home.
        var conditionalUri = when (functionStr) {
            context.getString(R.string.dynamic) -> "bilibili://home?bottom_tab_id=dynamic"
            context.getString(R.string.favorite) -> "bilibili://main/favorite"
            context.getString(R.string.history) -> "bilibili://history"
            else -> "bilibili://home?bottom_tab_id=home&tab_id=hottopic"
        }
        val intent = Intent(Intent.ACTION_VIEW, AppUtils.toUri(conditionalUri))
        try {
            val options = ActivityOptions.makeCustomAnimation(context, 0, 0)
            // Display 0 is the default display; NEW_TASK is needed because the context may not be
            // an Activity.
            options.launchDisplayId = 0
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, options.toBundle())
        } catch (e: ActivityNotFoundException) {
            // A missing handler for the link is only logged.
            Log.w("CommonUtils", e)
        }
    }

}
