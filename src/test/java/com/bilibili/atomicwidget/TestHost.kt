package com.bilibili.atomicwidget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import videoservice.VideoService
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration

/** The video service stand-in for the tests, on a free loopback port, answering from a temp folder. */
object VideoData {
    private val dir = Files.createTempDirectory("video-data")
    /**
     * Port 0 lets the OS pick a free port.
     */
    private val server = VideoService.start(dir, 0)

    init {
        // This must be set before the first fetch. It runs when VideoData is first touched, in
        // each test's setUp.
        System.setProperty("app.http.host", "http://127.0.0.1:" + server.address.port)
        Files.createDirectory(dir.resolve("covers"))
        // Every video in videos() points at /covers/c.png, so this one file serves all covers.
        Files.copy(Paths.get("stubs/data/covers/1.png"), dir.resolve("covers/c.png"))
    }

    /** Writes the file, or removes it (the service then fails) when json is null. */
    fun write(name: String, json: String?) {
        if (json == null) Files.deleteIfExists(dir.resolve(name)) else Files.writeString(dir.resolve(name), json)
    }
}

const val BADGE = """{"hot_update_interval":2,"keyword_update_interval":8,"search_default_word":"原神","slogan":"今天也要好好学习"}"""

fun videos(vararg titles: String) = titles.mapIndexed { i, title ->
    """{"aid":${i + 1},"cover":"/covers/c.png","play":${(i + 1) * 1234},"danmaku":56,"duration":"03:21","title":"$title","uri":"bilibili://video/${i + 1}"}"""
}.joinToString(",", "[", "]")

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets background work finish, running what it posts to the main thread, until done or 5 s. */
fun await(done: () -> Boolean): Boolean {
    // 250 tries × 20 ms gives about 5 s. Idling before each check runs what background work posted
    // to the main thread.
    repeat(250) {
        idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Adds a widget the way a launcher does and shows it on a home screen. */
fun addWidget(provider: Class<out AppWidgetProvider>, layout: Int): ViewGroup {
    val manager = shadowOf(AppWidgetManager.getInstance(app))
    val view = manager.getViewFor(manager.createWidget(provider, layout)) as ViewGroup
    Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
    // 100 ms lets the widget's first posted work run before the caller inspects it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return view
}

fun layout(view: View) {
    // The width is fixed at 1080, the height is capped at 1080, and the view is then laid out at
    // its measured height.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST))
    view.layout(0, 0, 1080, view.measuredHeight)
}

/** Taps the view and returns the deep link it started. */
fun tap(view: View): String? {
    view.performClick()
    // This gives null when the tap started no activity or the started intent has no data.
    return shadowOf(app).nextStartedActivity?.data?.toString()
}
