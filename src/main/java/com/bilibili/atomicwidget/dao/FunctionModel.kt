/*
 * A response envelope of code, message, ttl and an optional ConfigData. Its marked no-argument
 * constructor starts from 0, an empty message and null data.
 */
package com.bilibili.atomicwidget.dao

import androidx.annotation.Keep

import com.alibaba.fastjson.annotation.JSONCreator

@Keep
data class FunctionModel(
    // 返回值
    var code: Int,
    var message: String,
    var ttl: Int,
    // 具体数据
    var data: ConfigData?
) {
    @JSONCreator
    constructor() : this(0, "", 0, null)
}
