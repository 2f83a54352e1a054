package com.bilibili.atomicwidget

import android.app.Application

import c.e.a.b_2

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Called once per process start, after the base class setup.
        b_2.d(this)
    }
}
