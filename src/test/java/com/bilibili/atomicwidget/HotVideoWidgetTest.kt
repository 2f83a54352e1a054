/*
 * Robolectric tests of the hot video widget. They cover its cached popular list, the two-row
 * window of `VideoAdapter`, the refresh broadcasts, the process kill when the last widget is
 * removed and the `RemoteViews` list service. They also test two helpers: rounded covers and count
 * formatting. `setUp` serves videos `a` to `d` as `popular.json`. The widget keeps the fetched
 * list and its time in the `bili_HotVideoWidget` preferences under `video_list` and
 * `video_update_ts`; `cache` seeds these keys to set up fresh, stale and future states.
 */
package com.bilibili.atomicwidget

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.Process
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.format.NumberFormatter
import app.widget.hot.VideoAdapter
import app.widget.startup.ConfigListener
import app.widget.startup.WidgetConfigHelper
import com.bilibili.atomicwidget.dao.ConfigData
import com.bilibili.atomicwidget.dao.VideoItem
import com.bilibili.atomicwidget.function.FunctionBiliWidget
import com.bilibili.atomicwidget.hot.HotImageView
import com.bilibili.atomicwidget.hot.HotVideoWidget
import com.bilibili.atomicwidget.hot.VideoRemoteService
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import unnamed.RoundedCornersTransformation
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HotVideoWidgetTest {
    private val prefs get() = app.getSharedPreferences("bili_HotVideoWidget", Context.MODE_PRIVATE)
    /**
     * One hour in milliseconds.
     */
    private val hour = 3600 * 1000L

    @Before
    fun setUp() {
        VideoData.write("popular.json", videos("a", "b", "c", "d"))
        WidgetConfigHelper.config = ConfigData()
    }

    private fun titles(widget: ViewGroup): List<String> {
        // `RecyclerView` creates its row views only during layout; without this, `childCount`
        // stays 0.
        layout(widget)
        val list = widget.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    private fun cache(ts: Long, vararg titles: String) {
        // `commit` writes at once, so the widget added right after reads this list and stamp.
        prefs.edit().putLong("video_update_ts", ts).putString("video_list", videos(*titles)).commit()
    }

    @Test
    fun widgetFetchesThePopularListAndShowsTwoVideos() {
        val widget = addWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        // Four videos are fetched but only the first two are shown.
        assertTrue(await { titles(widget) == listOf("a", "b") })
        val second = widget.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(1)
        val texts = listOf(R.id.play, R.id.danmaku, R.id.duration).map { second.findViewById<TextView>(it).text.toString() }
        // The second video has play count 2 × 1234 = 2468, which is under ten thousand, so it is
        // shown as plain digits.
        assertEquals(listOf("2468", "56", "03:21"), texts)
        // The cover loads asynchronously from `/covers/c.png`, so each poll lays the view out
        // again until a drawable appears.
        assertTrue(await { layout(widget); second.findViewById<HotImageView>(R.id.cover).drawable != null })
        // All four videos are cached, including `d`, which is not shown.
        assertTrue(prefs.getString("video_list", "")!!.contains("\"d\""))
    }

    @Test
    fun cachedListIsFetchedAgainOnlyWhenStaleOrFromTheFuture() {
        // A one-hour-old cache counts as fresh: the cached `x`, `y` are shown and nothing is
        // fetched.
        cache(System.currentTimeMillis() - hour, "x", "y")
        val fresh = addWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        // Gives any fetch time to land, so a wrong refetch would show up as `a`, `b`.
        Thread.sleep(300)
        assertEquals(listOf("x", "y"), titles(fresh))
        // At four hours the cache is stale, so the served list replaces it.
        cache(System.currentTimeMillis() - 4 * hour, "x", "y")
        val stale = addWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        assertTrue(await { titles(stale) == listOf("a", "b") })
        // A stamp in the future also forces a refetch.
        cache(System.currentTimeMillis() + hour, "x", "y")
        val future = addWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        assertTrue(await { titles(future) == listOf("a", "b") })
    }

    @Test
    fun failedFetchKeepsTheCacheAndTheShownList() {
        // `popular.json` is deleted, so the fetch fails.
        VideoData.write("popular.json", null)
        // Stamp 1 is long stale, so the widget does try to fetch.
        cache(1L, "x", "y")
        val widget = addWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        // A failed fetch gives no signal to wait for, so the test uses a fixed pause.
        Thread.sleep(500)
        assertEquals(listOf("x", "y"), titles(widget))
        // The failed fetch leaves the old stamp unchanged.
        assertEquals(1L, prefs.getLong("video_update_ts", 0))
    }

    @Test
    fun refreshAdvancesByTwoThenWrapsIntoThePendingBatch() {
        val widget = addWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        assertTrue(await { titles(widget) == listOf("a", "b") })
        val adapter = widget.findViewById<RecyclerView>(R.id.recycler_view).adapter as VideoAdapter
        // The next batch is served before the refresh so the prefetch finds it.
        VideoData.write("popular.json", videos("e", "f", "g", "h"))
        widget.findViewById<android.view.View>(R.id.refresh_btn).performClick()
        // The first refresh moves the window by two without waiting for anything, so `c`, `d` show
        // at once.
        assertEquals(listOf("c", "d"), titles(widget))
        // near the end of the list a new batch is fetched and held until the wrap
        assertTrue(await { adapter.items != null })
        assertEquals(listOf("c", "d"), titles(widget))
        widget.findViewById<android.view.View>(R.id.refresh_btn).performClick()
        // The second refresh wraps around: the held batch becomes the list and the window starts
        // at `e`, `f`.
        assertEquals(listOf("e", "f"), titles(widget))
        // The held batch is cleared once it has been used.
        assertNull(adapter.items)
    }

    @Test
    fun itemCountShowsAWindowOfTwo() {
        val adapter = VideoAdapter()
        adapter.videos = List(5) { VideoItem() }
        // `itemCount` is at most two and never more than what is left: with five items, offsets 0,
        // 3, 4 and 5 leave 5, 2, 1 and 0, which give 2, 2, 1 and 0.
        assertEquals(listOf(2, 2, 1, 0), listOf(0, 3, 4, 5).map { adapter.offset = it; adapter.itemCount })
    }

    @Test
    fun hotCardOpensHomeAndAVideoOpensItsUri() {
        val widget = addWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        assertTrue(await { titles(widget) == listOf("a", "b") })
        assertEquals("bilibili://home", tap(widget.findViewById(R.id.hot_card_btn)))
        // The row for the second video opens its uri, `video/2`, because `videos()` numbers ids
        // and uris from 1.
        assertEquals("bilibili://video/2", tap(widget.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(1)))
    }

    @Test
    fun broadcastsShowTheClickToastAndRerenderEveryInstance() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(HotVideoWidget::class.java, R.layout.widget_hot_video)
        val before = manager.getViewFor(id)
        // Each update then builds a new view, so the rerender can be checked by identity at the
        // end of the test.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        // The click broadcast carries item 3, which the toast text repeats.
        HotVideoWidget().onReceive(app, Intent("com.example.android.VideoBiliWidget.Click_ACTION")
            .putExtra("com.example.android.VideoBiliWidget.EXTRA_ITEM", 3))
        assertEquals("Touched view 3", ShadowToast.getTextOfLatestToast())
        HotVideoWidget().onReceive(app, Intent("ActionReceiverRefresh"))
        assertNotSame(before, manager.getViewFor(id))
    }

    @Test
    fun lastWidgetRemovedKillsTheProcessAfterTwoSecondsUnlessTheAppRuns() {
        ShadowProcess.clearKilledProcesses()
        // A listener is registered only to check that disabling clears the list.
        WidgetConfigHelper.listeners.add(object : ConfigListener {
            override fun onDataChange(configData: ConfigData) {}
        })
        // Disabling both providers is the case where the last widget is removed.
        FunctionBiliWidget().onDisabled(app)
        HotVideoWidget().onDisabled(app)
        assertTrue(WidgetConfigHelper.listeners.isEmpty())
        // The kill is posted with a delay of two seconds: at 1900 ms the process is still alive,
        // and 100 ms later it is killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        ShadowProcess.clearKilledProcesses()
        val activityManager = app.getSystemService(ActivityManager::class.java)
        // With an app task present, no kill happens even after three seconds.
        shadowOf(activityManager).setAppTasks(listOf(ShadowAppTask.newInstance()))
        HotVideoWidget().onDisabled(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun remoteListRowsShowTitlesInTheNightModeColour() {
        val factory = Robolectric.buildService(VideoRemoteService::class.java).create().get().onGetViewFactory(Intent())
        factory.onCreate()
        factory.onDataSetChanged()
        // the rows are built as soon as onDataSetChanged returns
        val views = factory.getViewAt(1)!!
        // A click fill-in intent is stored among the private actions of `RemoteViews` as a
        // `SetOnClickResponse`; reflection reads its intent to get the row's uri.
        val click = ReflectionHelpers.getField<List<Any>>(views, "mActions").single { it.javaClass.simpleName == "SetOnClickResponse" }
        val fillIn = ReflectionHelpers.getField<Intent>(ReflectionHelpers.getField(click, "mResponse"), "mFillIntent")
        assertEquals("bilibili://video/2", fillIn.data.toString())
        val row = views.apply(app, null)
        val day = row.findViewById<TextView>(R.id.title)
        assertEquals("b", day.text.toString())
        assertEquals(app.getColor(R.color.item_text_color), day.currentTextColor)
        // Rows built after the switch to the night qualifier take the dark text colour.
        RuntimeEnvironment.setQualifiers("+night")
        val night = factory.getViewAt(0)!!.apply(app, null).findViewById<TextView>(R.id.title)
        assertEquals(app.getColor(R.color.item_text_dark_color), night.currentTextColor)
        // Four videos give valid positions 0 to 3; positions outside that range return null
        // instead of throwing.
        assertNull(factory.getViewAt(-1))
        assertNull(factory.getViewAt(4))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachRoundedCornersTransformationDrawsWithItsOwnRadius() {
        // Native graphics mode makes the bitmap really drawn, so pixels can be read.
        val small = RoundedCornersTransformation(app, 1)
        // A second instance with a larger radius must not change the radius of `small`.
        RoundedCornersTransformation(app, 20)
        val source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val rounded = small.transform(app, BitmapResource.obtain(source, BitmapPoolAdapter())!!, 100, 100).get()
        // Pixel (2,2) lies about 25 px from the centre of a 20 px corner, so that radius would
        // clip it. With a 1 px radius it stays red.
        assertEquals(Color.RED, rounded.getPixel(2, 2))
    }

    @Test
    fun numberFormatterBranches() {
        // Counts of ten thousand and above use the 万 unit, 125,000 → 12.5万 and 100,000 → 10万, with
        // a zero decimal dropped. 99,999,400 gives 9999.94 and shows 9999.9万. 99,999,500 would
        // round to 10000.0, so it moves up to the 亿 unit and shows 1亿. Zero and negative counts
        // show "-".
        val counts = listOf(9999, 125_000, 100_000, 99_999_400, 99_999_500, 250_000_000, 100_000_000, 0, -5)
        assertEquals(listOf("9999", "12.5万", "10万", "9999.9万", "1亿", "2.5亿", "1亿", "-", "-"),
            counts.map { NumberFormatter.formatCount(it, app) })
    }
}
