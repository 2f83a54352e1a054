/*
 * Robolectric tests of the function widget and the remote config that `WidgetConfigHelper` fetches
 * from `badge.json`. Each test places a widget with `addWidget` and reads the deep link a click
 * starts with `tap`. Fetches finish on another thread and post results to the main looper, so the
 * tests poll with `await`. `WidgetConfigHelper` keeps its config and listeners in static state, so
 * `setUp` resets both and serves `BADGE` again before every test. The fetch time is kept in the
 * `biliWidget` preferences under `config_update_ts`.
 */
package com.bilibili.atomicwidget

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.format.CookieStore
import app.http.HttpFetcher
import app.widget.startup.ConfigListener
import app.widget.startup.WidgetConfigHelper
import com.bilibili.atomicwidget.dao.ConfigData
import com.bilibili.atomicwidget.function.FunctionBiliWidget
import com.bilibili.atomicwidget.function.SearchSpaceFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class FunctionWidgetTest {
    /**
     * A getter rather than a stored value, so each access goes through the application of the test
     * that is running.
     */
    private val prefs get() = app.getSharedPreferences("biliWidget", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        VideoData.write("badge.json", BADGE)
        WidgetConfigHelper.config = ConfigData()
        WidgetConfigHelper.listeners.clear()
    }

    /**
     * The layout's children are the search bar (0), the slogan (1) and this tile row (2).
     */
    private fun tiles(widget: ViewGroup) = widget.getChildAt(2) as ViewGroup

    @Test
    fun widgetShowsSearchBarSloganAndFourTiles() {
        val widget = addWidget(FunctionBiliWidget::class.java, R.layout.function_bili_widget42)
        assertTrue(widget.getChildAt(0) is SearchSpaceFunction)
        // No fetch has happened yet, so this is the slogan of a fresh `ConfigData`; the
        // failed-fetch test expects the same value after a `null` body.
        assertEquals("你感兴趣的视频都在B站", (widget.getChildAt(1) as TextView).text.toString())
        val tiles = (0 until 4).map { tiles(widget).getChildAt(it) }
        assertEquals(listOf("动态", "收藏", "历史", "热门话题"), tiles.map { it.findViewById<TextView>(R.id.text).text.toString() })
        assertTrue(tiles.all { it.findViewById<ImageView>(R.id.image).drawable != null })
    }

    @Test
    fun tapsOpenDeepLinksAndTheSearchRefreshesTheConfig() {
        val widget = addWidget(FunctionBiliWidget::class.java, R.layout.function_bili_widget42)
        assertEquals("bilibili://home", tap(widget))
        // the fourth label is none of the three known ones, so it opens the hot topic tab
        assertEquals(listOf("bilibili://home?bottom_tab_id=dynamic", "bilibili://main/favorite", "bilibili://history",
            "bilibili://home?bottom_tab_id=home&tab_id=hottopic"), (0 until 4).map { tap(tiles(widget).getChildAt(it)) })
        // The word is set directly on the shared config, and the search link embeds it twice, as
        // both `word` and `show`.
        WidgetConfigHelper.config.searchDefaultWord = "abc"
        val search = widget.getChildAt(0) as ViewGroup
        assertEquals("bilibili://stardust-search?search_default_word={ \"word\": \"abc\",\"show\":\"abc\"}", tap(search))
        val word = search.getChildAt(0) as TextView
        // The search tap also starts a fetch; once it lands, the bar shows `search_default_word`
        // from `BADGE` and the slogan changes.
        assertTrue(await { word.text.toString() == "原神" })
        assertEquals("今天也要好好学习", (widget.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun shownStateFetchesTheConfigIntoTheViews() {
        val widget = addWidget(FunctionBiliWidget::class.java, R.layout.function_bili_widget42)
        (widget.getChildAt(0) as SearchSpaceFunction).onWidgetStateChange(10, null)
        assertTrue(await { (widget.getChildAt(1) as TextView).text.toString() == "今天也要好好学习" })
        assertEquals("原神", ((widget.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
        val config = WidgetConfigHelper.config
        // These are the values in `BADGE`: 2 and 8.
        assertEquals(listOf(2, 8), listOf(config.hotUpdateInterval, config.keywordUpdateInterval))
        // A successful fetch stores its time, so the stamp is within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("config_update_ts", 0) < 60_000)
    }

    @Test
    fun refreshIfExpiredFetchesOnlyWhenExpiredOrTheClockWentBack() {
        // Synchronized because the listener can be called from the fetch thread while the test
        // thread reads the size.
        val changes = Collections.synchronizedList(ArrayList<ConfigData>())
        WidgetConfigHelper.listeners.add(object : ConfigListener {
            override fun onDataChange(configData: ConfigData) {
                changes.add(configData)
            }
        })
        val hour = 3600 * 1000L
        fun refreshAt(ts: Long) {
            prefs.edit().putLong("config_update_ts", ts).commit()
            WidgetConfigHelper.refreshIfExpired(app)
        }
        // A stamp one hour old is not treated as expired. A stamp one hour in the future means the
        // clock went back. So of these two calls, only the second one fetches, and the count
        // becomes 1.
        refreshAt(System.currentTimeMillis() - hour)
        refreshAt(System.currentTimeMillis() + hour)
        assertTrue(await { changes.size == 1 })
        // Nine hours old counts as expired, so this is the second fetch.
        refreshAt(System.currentTimeMillis() - 9 * hour)
        assertTrue(await { changes.size == 2 })
        // Waits in case a late extra fetch arrives, which would push the count past 2.
        Thread.sleep(300)
        assertEquals(2, changes.size)
    }

    @Test
    fun failedFetchKeepsConfigAndNoTimestampAndEmptyDataGivesDefaults() {
        WidgetConfigHelper.config.searchDefaultWord = "kept"
        // The `badge.json` file is deleted, so the fetch fails. The stored word stays, and no
        // timestamp is written.
        VideoData.write("badge.json", null)
        WidgetConfigHelper.fetchConfig(app)
        assertEquals("kept", WidgetConfigHelper.config.searchDefaultWord)
        assertFalse(prefs.contains("config_update_ts"))
        // A `null` body carries no data, so the config falls back to `ConfigData` defaults: an
        // empty word and the default slogan.
        VideoData.write("badge.json", "null")
        WidgetConfigHelper.fetchConfig(app)
        assertEquals("", WidgetConfigHelper.config.searchDefaultWord)
        assertEquals("你感兴趣的视频都在B站", WidgetConfigHelper.config.slogan)
    }

    @Test
    fun httpFetcherRewritesWebSocketSchemesAndRejectsBadUrls() {
        val path = "://app.videoservice.example/x/resource/partner/popular/badge"
        // A `ws` URL is accepted and answered like an http request.
        assertEquals(200, HttpFetcher.fetch("ws$path")!!.code)
        val client = HttpFetcher.client
        // The scheme is matched without regard to case: `WSS` works too and returns the badge
        // data.
        assertTrue(HttpFetcher.fetch("WSS$path")!!.body!!.string().contains("原神"))
        // The client is created once and then reused for later fetches.
        assertSame(client, HttpFetcher.client)
        assertTrue(client!!.cookieJar is CookieStore)
        // A scheme that is neither web nor websocket throws, and the message carries the URL.
        val error = assertThrows(IllegalArgumentException::class.java) { HttpFetcher.fetch("ftp://example.org/x") }
        assertEquals("unexpected url: ftp://example.org/x", error.message)
    }
}
