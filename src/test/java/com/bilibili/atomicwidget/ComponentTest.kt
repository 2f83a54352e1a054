/*
 * Robolectric tests that drive the component SDK end to end, with LauncherStandIn bound as the
 * launcher's service. They cover activity start, widget binding, lifecycle reports, launcher
 * commands and callbacks, touch relay, the reflector's fallback when the system class is missing,
 * and the event proxy's binder format. Recorder is a widget view that records what the host view
 * relays to it. setUp resets the SDKManager and reflector singletons and writes video data, so
 * each test starts fresh. The start helper launches the component activity and lets its delayed
 * work run before the widget's views are delivered.
 */
package com.bilibili.atomicwidget

import android.app.PictureInPictureParams
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.launcher.event.ipc.IComponentEventProcess.ComponentEventProcessStub.ComponentEventProcessProxy
import com.bilibili.atomicwidget.hot.HotVideoLayout
import com.bilibili.atomicwidget.hot.HotVideoWidget
import com.bumptech.glide.Glide
import com.evmerel.widget.common.FullScreenActivity
import com.evmerel.widget.common.IVivoWidgetBase
import com.evmerel.widget.common.VivoComponentActivity
import com.evmerel.widget.common.VivoWidgetApplication
import com.vivo.common.widget.BBKMelvaZaBase
import component.sdk.host.manager.SDKManager
import launcher.LauncherStandIn
import melvaza.reflect.MelvaZaBaseReflector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import shared.widget.color.data.ColorBinder
import java.time.Duration

/** A widget view of the test's own that records what the host view relays to it. */
class Recorder(context: Context) : View(context), IVivoWidgetBase {
    /**
     * Each state code with its bundle, in arrival order; the tests read the latest entry with
     * last().
     */
    val states = ArrayList<Pair<Int, Bundle?>>()
    var color: String? = null
    /**
     * Counts touches that reach this view, so a test can tell whether a relayed or frozen touch
     * got through.
     */
    var touches = 0

    override fun onWidgetStateChange(state: Int, bundle: Bundle?) {
        states.add(state to bundle)
    }

    override fun updateWidgetId(widgetId: Int) {}

    /**
     * Fixed text, so the deep-shortcut list shows exactly where this view falls among the widget
     * views.
     */
    override fun getWidgetDeepShortcutsData() = "recorder"

    override fun onWidgetColorChange(color: String?, bundle: Bundle?) {
        this.color = color
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes the down event, so the count rises once per relayed touch.
        touches++
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
class ComponentTest {
    /**
     * Built from the test app and HotVideoWidget; this is the same provider that setUp installs
     * and allows binding for.
     */
    private val provider = ComponentName(app, HotVideoWidget::class.java)
    /**
     * Set in each test that needs it, either installed as the bound service or built alone for
     * direct calls.
     */
    private lateinit var launcher: LauncherStandIn

    @Before
    fun setUp() {
        // Writes two videos into popular.json. The callback test later waits for the widget's list
        // to show exactly two children.
        VideoData.write("popular.json", videos("a", "b"))
        // Clears the singleton, so getInstance builds a new SDKManager and init is not skipped by
        // the check for an existing context.
        ReflectionHelpers.setStaticField(SDKManager::class.java, "instance", null)
        // Resets the reflector singleton too, so no reflector state carries over between tests.
        MelvaZaBaseReflector.instance = null
        val info = AppWidgetProviderInfo()
        info.provider = provider
        // Registers the provider with the shadow AppWidgetManager and allows binding, so
        // bindAppWidgetIdIfAllowed succeeds without a prompt.
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info)
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true)
        SDKManager.getInstance().init(app)
        // Every id this host allocates is 42. That is why the activity's widgetId becomes 42 after
        // binding even though the intent carried 7.
        shadowOf(SDKManager.getInstance().appWidgetHost).setAppWidgetIdToAllocate(42)
    }

    /** The launcher starts the activity for the hot video widget; the system then delivers the widget's views. */
    private fun start(): ActivityController<VivoComponentActivity> {
        // The intent keys match the ones the activities read: widgetId, requestCode and provider.
        val intent = Intent(app, VivoComponentActivity::class.java).putExtra("widgetId", 7)
            .putExtra("requestCode", 1).putExtra("provider", provider)
        val controller = Robolectric.buildActivity(VivoComponentActivity::class.java, intent).setup()
        // Advances the main looper 500 ms, so the activity's posted work, including the bind, runs
        // before the views arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Fills the activity's host view with the widget's own views, as the system would after
        // binding.
        LauncherStandIn.deliverWidget(app, controller.get().widgetHost, provider)
        return controller
    }

    private fun record(activity: VivoComponentActivity): Recorder {
        val recorder = Recorder(app)
        // Added as a full-size child of the host view and then laid out, so a touch at any point
        // inside the host lands on it.
        activity.widgetHost.addView(recorder, ViewGroup.LayoutParams(-1, -1))
        layout(activity.window.decorView)
        return recorder
    }

    private fun bundle(key: String, value: Any) = Bundle().apply {
        // Only Boolean and Int values are supported; any other type fails the Int cast.
        if (value is Boolean) putBoolean(key, value) else putInt(key, value as Int)
    }

    @Test
    fun processStartInitialisesGlideAndTheWidgetApplication() {
        // Starting the process must install MyApplication, set the widget application's static
        // instance and initialise Glide.
        assertTrue(app is MyApplication)
        assertSame(app, VivoWidgetApplication.mInstance)
        assertNotNull(ReflectionHelpers.getStaticField<Glide>(Glide::class.java, "glide"))
    }

    @Test
    fun activityConnectsBindsShowsTheWidgetAndReportsEachStep() {
        launcher = LauncherStandIn.install(app)
        val controller = start()
        val activity = controller.get()
        // The intent carried 7, but binding replaced it with the 42 the host allocated.
        assertEquals(42, activity.widgetId)
        assertSame(activity.rootLayout, activity.widgetHost.parent)
        assertNotNull(activity.widgetHost.findViewById<View>(R.id.refresh_btn))
        val recorder = record(activity)
        val landscape = Configuration(activity.resources.configuration)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        // The landscape change reaches the widget views as state 20, with "landscape" under
        // screen_orientation.
        activity.onConfigurationChanged(landscape)
        assertEquals(20, recorder.states.last().first)
        assertEquals("landscape", recorder.states.last().second!!.getString("screen_orientation"))
        controller.pause().stop().destroy()
        // Create still reports the intent's 7 because it comes before the bind; every later step
        // reports 42. Each entry is cut before " activity=", so only the step and the id are
        // compared.
        assertEquals(listOf("registerCallback com.bilibili.atomicwidget", "create widgetId=7", "start widgetId=42",
            "resume widgetId=42", "showWidget widgetId=42", "pause widgetId=42", "stop widgetId=42", "destroy widgetId=42"),
            launcher.record.map { it.substringBefore(" activity=") })
        // Destroy removed the activity from SDKManager's list, so no entry is left behind for
        // later lookups.
        assertTrue(SDKManager.getInstance().activities.isEmpty())
    }

    @Test
    fun closingBeforeTheDelayedBindLeavesNoWidget() {
        launcher = LauncherStandIn.install(app)
        val controller = Robolectric.buildActivity(VivoComponentActivity::class.java,
            Intent().putExtra("requestCode", 1).putExtra("provider", provider)).setup()
        // Closed at once, before the delayed bind has run.
        controller.pause().stop().destroy()
        // Running the delayed work afterwards must neither create a host view nor report
        // showWidget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(controller.get().widgetHost)
        assertFalse(launcher.record.any { it.startsWith("showWidget") })
    }

    @Test
    fun bindWaitsForTheConnectionThenRunsOnce() {
        // Makes the bind fail, so the connector never connects by itself and the activity's bind
        // work has to wait.
        shadowOf(app).declareActionUnbindable(LauncherStandIn.DESCRIPTOR)
        val controller = Robolectric.buildActivity(VivoComponentActivity::class.java,
            Intent().putExtra("provider", provider)).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Still no host view after a full second, because the bind is parked until the connection
        // arrives.
        assertNull(controller.get().widgetHost)
        launcher = LauncherStandIn()
        // Connects by hand. onServiceConnected then drains pendingRunnables, which posts the
        // parked bind to the main handler.
        SDKManager.getInstance().protocolConnector.onServiceConnected(LauncherStandIn.SERVICE, launcher)
        idle()
        assertNotNull(controller.get().widgetHost)
        // The stack is empty after draining, so the bind cannot run a second time.
        assertTrue(SDKManager.getInstance().pendingRunnables.isEmpty())
        // Exactly one showWidget is reported, and it comes after the callback registration.
        assertEquals(listOf("registerCallback", "showWidget"), launcher.record.map { it.substringBefore(" ") })
    }

    @Test
    fun launcherCommandsReachTheWidgetViews() {
        launcher = LauncherStandIn.install(app)
        val activity = start().get()
        val recorder = record(activity)
        val prefs = app.getSharedPreferences(HotVideoLayout.SP_NAME, Context.MODE_PRIVATE)
        // Seeds an old timestamp. Command 10 reaches the views as the shown state, and the hot
        // video layout later stores a newer time, hence the await.
        prefs.edit().putLong("video_update_ts", 1L).commit()
        launcher.sendCommandToWidget(10, intArrayOf(42), Bundle())
        assertTrue(await { prefs.getLong("video_update_ts", 0) > 1L })
        // Command 33 reaches the views with the keyLauncherAnimStatus value, 5, as the state code.
        launcher.sendCommandToWidget(33, intArrayOf(42), bundle("keyLauncherAnimStatus", 5))
        idle()
        assertEquals(5, recorder.states.last().first)
        // Command 31 with a null bundle leaves the host unfrozen; with frozen set to true, it
        // freezes the host view.
        launcher.sendCommandToWidget(31, intArrayOf(42), null)
        idle()
        assertFalse(activity.widgetHost.frozen)
        launcher.sendCommandToWidget(31, intArrayOf(42), bundle("frozen", true))
        idle()
        assertTrue(activity.widgetHost.frozen)
        // sendCommand with only a frozen bundle also reaches the host view, here to unfreeze it.
        launcher.sendCommand(intArrayOf(42), bundle("frozen", false))
        idle()
        assertFalse(activity.widgetHost.frozen)
        // Command 32 with pip set to true ends with the activity in picture-in-picture.
        launcher.sendCommandToWidget(32, intArrayOf(42), bundle("pip", true))
        idle()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun launcherCallbacksReachTheActivityAndItsViews() {
        launcher = LauncherStandIn.install(app)
        val activity = start().get()
        val recorder = record(activity)
        // The map holds colours for widgets 42 and 9; only 42 is shown here, so the recorder gets
        // 42's colour.
        launcher.sendColor(ColorBinder(hashMapOf(42 to "#FF000000", 9 to "#FFFFFFFF"), Bundle()))
        idle()
        assertEquals("#FF000000", recorder.color)
        val list = activity.widgetHost.findViewById<RecyclerView>(R.id.recycler_view)
        // Lays out again on each poll, so the RecyclerView binds the two videos written in setUp.
        assertTrue(await { layout(activity.window.decorView); list.childCount == 2 })
        // One entry per widget view, in walk order. The recorder comes last because it was added
        // last, and the other three entries read "null".
        assertEquals(listOf("null", "null", "null", "recorder"), launcher.getDeepShortcuts(42, provider))
        // No activity shows widget 9, so the launcher gets no list at all.
        assertNull(launcher.getDeepShortcuts(9, provider))
        val now = SystemClock.uptimeMillis()
        // A touch at 100, 300 on widget 42 reaches the recorder, which fills the host view.
        assertTrue(launcher.sendTouch(provider, 42, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 300f, 0)))
        idle()
        assertEquals(1, recorder.touches)
        // Once the host is frozen, the touch is dropped, even though the launcher call still
        // returns true.
        activity.widgetHost.setFrozen(true)
        assertTrue(launcher.sendTouch(provider, 42, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 300f, 0)))
        idle()
        assertEquals(1, recorder.touches)
        // no activity shows widget 9: the event counts as handled and goes nowhere
        assertTrue(launcher.sendTouch(provider, 9, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 300f, 0)))
        // Extra data lands in the widget application's extraData, and a null replaces it.
        launcher.sendExtraData(bundle("theme", 1))
        assertEquals(1, VivoWidgetApplication.mInstance.extraData.getInt("theme"))
        launcher.sendExtraData(null)
        assertNull(VivoWidgetApplication.mInstance.extraData)
    }

    @Test
    fun touchForAFullScreenPageReachesIt() {
        launcher = LauncherStandIn.install(app)
        start()
        // A full-screen page for widget 9 registers itself, so a touch for widget 9 now has a
        // target.
        val page = Robolectric.buildActivity(FullScreenActivity::class.java,
            Intent().putExtra("widgetId", 9).putExtra("provider", provider)).setup().get()
        val recorder = Recorder(app)
        page.setContentView(recorder)
        layout(page.window.decorView)
        val now = SystemClock.uptimeMillis()
        launcher.sendTouch(provider, 9, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        idle()
        assertEquals(1, recorder.touches)
    }

    @Test
    fun activeStateReachesTheSystemWidgetBaseViews() {
        launcher = LauncherStandIn.install(app)
        val activity = start().get()
        // The system widget-base view that the reflector recognises, added inside the host.
        val base = BBKMelvaZaBase(app)
        activity.widgetHost.addView(base)
        // An inactive call reaches no widget-base view, so activeWidgetId keeps its initial -1.
        launcher.sendActive(intArrayOf(42), false, 0, 0)
        idle()
        assertEquals(-1, base.activeWidgetId)
        launcher.sendActive(intArrayOf(42), true, 0, 0)
        idle()
        // An active call passes widget id 42 and a preview value of 0.
        assertEquals(listOf(42, 0), listOf(base.activeWidgetId, base.activePreview))
    }

    @Test
    fun reflectorWithoutTheSystemClassLogsAndAnswersFalse() {
        val parent = javaClass.classLoader!!
        val name = MelvaZaBaseReflector::class.java.name
        // A loader that hides the system widget-base class and defines the reflector class itself,
        // so the reflector resolves its lookups without the system class. Every other class comes
        // from the parent.
        val loader = object : ClassLoader(parent) {
            override fun loadClass(className: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(className)) {
                when (className) {
                    BBKMelvaZaBase::class.java.name -> throw ClassNotFoundException(className)
                    // Reads the reflector's class bytes from the parent's resources and defines
                    // them in this loader. findLoadedClass stops the class from being defined
                    // twice.
                    name -> findLoadedClass(className) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
                        .readBytes().let { defineClass(className, it, 0, it.size) }
                    else -> super.loadClass(className, resolve)
                }
            }
        }
        val type = loader.loadClass(name)
        val reflector = type.getMethod("getInstance").invoke(null)
        // With the system class missing, the reflector holds no method handle.
        assertNull(type.getField("onActiveMethod").get(reflector))
        // isWidgetBase answers false, even for a real widget-base instance, because this reflector
        // cannot see that class.
        assertEquals(false, type.getMethod("isWidgetBase", View::class.java).invoke(reflector, BBKMelvaZaBase(app)))
        // invokeOnActive must return without throwing when there is no method to call.
        type.getMethod("invokeOnActive", Any::class.java, Int::class.java, Int::class.java).invoke(reflector, View(app), 1, 0)
    }

    @Test
    fun eventProxyWritesTheLauncherLayoutAndSurfacesRemoteErrors() {
        launcher = LauncherStandIn()
        val proxy = ComponentEventProcessProxy(launcher)
        val host = ComponentName("com.evmerel.launcher2", "Home")
        assertFalse(proxy.isComponentActive(42, provider, 100, host))
        launcher.hostedWidgets.add(42)
        assertTrue(proxy.isComponentActive(42, provider, 100, host))
        proxy.dispatchComponentStart(provider, 42, host)
        proxy.dispatchComponentDrop(null, 43, null)
        proxy.dispatchWidgetCommand(2, 44, provider, Bundle())
        // Start goes out as dispatch code 3 and drop as code 10, and null arguments arrive as
        // null.
        assertEquals(listOf("dispatch 3 widgetId=42 $provider $host", "dispatch 10 widgetId=43 null null"),
            launcher.record.filter { it.startsWith("dispatch") })
        // dispatchWidgetCommand is recorded in its own format, with the host type, the id and the
        // provider.
        assertTrue(launcher.record.last().startsWith("widget command hostType=2 widgetId=44 $provider"))
        val failing = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Writes an exception into the reply; the proxy must rethrow it with the same type
                // and message.
                reply!!.writeException(IllegalStateException("launcher refused"))
                return true
            }
        }
        // Even with null arguments the call marshals, and the launcher's error reaches the caller.
        val error = assertThrows(IllegalStateException::class.java) { ComponentEventProcessProxy(failing).isComponentActive(1, null, 0, null) }
        assertEquals("launcher refused", error.message)
    }
}
