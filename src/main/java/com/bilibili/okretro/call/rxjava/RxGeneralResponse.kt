/*
 * Generic response body that adds two nullable payload slots of type T, data and result, to the
 * base status fields.
 */
package com.bilibili.okretro.call.rxjava

import androidx.annotation.Keep
import com.bilibili.okretro.BaseResponse

@Keep
class RxGeneralResponse<T> : BaseResponse() {
    var data: T? = null
    var result: T? = null
}
