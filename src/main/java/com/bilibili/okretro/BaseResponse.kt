package com.bilibili.okretro

import androidx.annotation.Keep
import c.a.a.h.b_2

@Keep
abstract class BaseResponse {
    @JvmField
    var code = 0

    @JvmField
    var message: String? = null
    @JvmField
    var ttl = 0
    @get:b_2(deserialize = false, serialize = false)
    open val isSuccess: Boolean
        get() = code == 0
}
