/*
 * Base class for JSON response bodies with a status code, a message and a ttl; success is derived
 * from the code alone.
 */
package com.bilibili.okretro

import androidx.annotation.Keep
import com.alibaba.fastjson.annotation.JSONField

@Keep
abstract class BaseResponse {
    @JvmField
    var code = 0

    @JvmField
    var message: String? = null
    @JvmField
    var ttl = 0
    /**
     * fastjson neither reads nor writes this flag; it is true only for code 0, so -404 gives
     * false.
     */
    @get:JSONField(deserialize = false, serialize = false)
    open val isSuccess: Boolean
        get() = code == 0
}
