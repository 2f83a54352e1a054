/*
 * Holds widget configuration that fastjson maps from snake_case keys, and slogan from its own
 * name. Each field starts with a default: 3, 8, an empty word and a fixed slogan.
 */
package com.bilibili.atomicwidget.dao

import androidx.annotation.Keep

import com.alibaba.fastjson.annotation.JSONField

@Keep
class ConfigData {
    // 热词刷新间隔时间
    @JSONField(name = "hot_update_interval")
    var hotUpdateInterval: Int = 3
    // 默认搜索词刷新间隔时间
    @JSONField(name = "keyword_update_interval")
    var keywordUpdateInterval: Int = 8
    // 默认搜索词
    @JSONField(name = "search_default_word")
    var searchDefaultWord: String? = ""
    var slogan: String? = "你感兴趣的视频都在B站"
}
