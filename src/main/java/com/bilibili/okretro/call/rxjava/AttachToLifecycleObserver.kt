package com.bilibili.okretro.call.rxjava

import b.n.d_2
import b.n.f_2
import b.n.n

/**
 * Both callbacks always throw, so attaching this observer to a lifecycle fails at ON_CREATE.
 */
class AttachToLifecycleObserver : f_2 {
    @n(d_2.a.ON_CREATE)
    fun onCreate() {
        throw NullPointerException()
    }

    @n(d_2.a.ON_DESTROY)
    fun onDestroy() {
        throw NullPointerException()
    }
}
