/*
 * A RecyclerView subclass that RemoteViews layouts may inflate; each constructor forwards to
 * RecyclerView, with null attributes and a zero style attribute when omitted.
 */
package com.bilibili.atomicwidget.hot

import android.content.Context
import android.util.AttributeSet
import android.widget.RemoteViews

import androidx.recyclerview.widget.RecyclerView

@RemoteViews.RemoteView
class HotRecycleView : RecyclerView {
  constructor(context: Context) : super(context, null)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
