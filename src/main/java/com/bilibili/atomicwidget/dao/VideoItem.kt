/*
 * A mutable video entry whose id, counts, texts and uri start at zero or empty.
 */
package com.bilibili.atomicwidget.dao

import androidx.annotation.Keep

@Keep
class VideoItem {
    var aid: Long = 0
    var cover: String = ""
    var play: Long = 0
    var danmaku: Int = 0
    var duration: String = ""
    var title: String = ""
    var uri: String = ""
}
