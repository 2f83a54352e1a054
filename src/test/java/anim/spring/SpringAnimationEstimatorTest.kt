/*
 * Robolectric tests of SpringAnimationEstimator's damping classification and frame length at
 * different refresh rates of the default display. A second test checks which parsed fastjson
 * payloads make RxGeneralResponse report success.
 */
package anim.spring

import android.hardware.display.DisplayManager
import android.view.Display
import com.bilibili.atomicwidget.app
import com.bilibili.okretro.call.rxjava.RxGeneralResponse
import com.alibaba.fastjson.JSON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpringAnimationEstimatorTest {
    private fun refreshRate(rate: Float) {
        // Sets the refresh rate on the shadow of the default display, the same display that
        // getRefreshRate reads.
        shadowOf(app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)).setRefreshRate(rate)
    }

    @Test
    fun settleTimeForUnderCriticallyAndOverDampedSprings() {
        val estimator = SpringAnimationEstimator(app)
        refreshRate(120f)
        // Only the size argument changes across the three runs. It alone moves the solution from
        // underdamped to critically damped to overdamped, and each run must produce a finite,
        // positive duration.
        val kinds = listOf(Size.DEFAULT, Size(100.0, 20.0), Size(100.0, 30.0)).map { size ->
            estimator.configure(100f, 0f, 0, size, 0.75f, 46.875f)
            val duration = estimator.solution.duration
            assertTrue(duration.isFinite() && duration > 0f)
            estimator.solution.javaClass.simpleName
        }
        assertEquals(listOf("UnderdampedSolution", "CriticallyDampedSolution", "OverdampedSolution"), kinds)
        // At a refresh rate of 120, the estimator sets its frame length to 8.
        assertEquals(8f, estimator.deltaTimeSec)
        // a rate that is not listed keeps the last frame length
        refreshRate(50f)
        estimator.configure(100f, 0f, 0, Size.DEFAULT, 0.75f, 46.875f)
        assertEquals(8f, estimator.deltaTimeSec)
    }

    @Test
    fun responseSucceedsOnCodeZeroOnly() {
        // Only code 0 counts as success; the second payload has code -400 and no data.
        assertTrue(JSON.parseObject("""{"code":0,"data":"x"}""", RxGeneralResponse::class.java).isSuccess)
        assertFalse(JSON.parseObject("""{"code":-400}""", RxGeneralResponse::class.java).isSuccess)
    }
}
