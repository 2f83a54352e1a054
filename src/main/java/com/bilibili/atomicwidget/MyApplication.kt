/*
 * An application subclass that runs the parent setup and then calls Glide.get, so Glide's
 * singleton is created at startup.
 */
package com.bilibili.atomicwidget

import com.bumptech.glide.Glide
import com.evmerel.widget.common.VivoWidgetApplication

class MyApplication : VivoWidgetApplication() {
    override fun onCreate() {
        super.onCreate()
        Glide.get(this)
    }
}
