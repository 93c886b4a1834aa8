/*
 * Checks data collection after a real start against a test collector: touches sent to an activity,
 * the touch tracker's listener calls, sensor samples, and what a collect reports. Each test starts
 * the SDK fresh and hooks a listener that writes each callback's name into heard, so the order of
 * callbacks can be asserted.
 */
package com.evreren.mobile_sdk

import android.app.Activity
import android.hardware.Sensor
import android.os.Looper
import android.view.MotionEvent
import app.touch.CollectorState
import app.touch.IdleCheckTask
import app.touch.RegisterAppIdsCoroutine
import app.touch.SdkStatus
import app.touch.StopCollectingCoroutine
import app.touch.TouchListener
import app.touch.TouchPoint
import app.touch.TouchTracker
import com.evreren.mobile_sdk.detections.device.DeviceSettings
import com.evreren.mobile_sdk.detections.device.SensorCollector
import com.evreren.mobile_sdk.detections.device.TouchData
import com.evreren.mobile_sdk.detections.device.TouchDataLoader
import com.evreren.mobile_sdk.main.PXPolicy
import com.evreren.mobile_sdk.session.PXSessionsManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    private val collector = TestCollector()
    private val heard = mutableListOf<String>()

    @Before
    fun start() {
        // join waits for the start's thread, so the session and detection collector exist before
        // any test body runs.
        startSdk(PXPolicy(collectorUrl = collector.url)).join()
        TouchTracker.instance.listener = object : TouchListener {
            override fun onFirstTouch(touchTracker: TouchTracker) { heard += "first" }
            override fun onCapacityFull(touchTracker: TouchTracker) { heard += "full" }
            override fun onIdle(touchTracker: TouchTracker) { heard += "idle" }
        }
    }

    private fun touch(activity: Activity, x: Int, y: Int) {
        // Sends a single ACTION_DOWN at (x, y) through the window's callback.
        activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
    }

    @Test
    fun touchesOfAStartedActivityAreRecordedForEachAppId() {
        // Adds a second app id, so the same touches are expected under both APP_ID and SECOND_APP.
        runBlocking { RegisterAppIdsCoroutine(arrayListOf("SECOND_APP")).start() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Two touches land at the origin, then ten at (1,1) through (10,10). The assertions expect
        // only those ten points, and both first and full to be heard.
        touch(activity, 0, 0)
        touch(activity, 0, 0)
        for (i in 1..10) touch(activity, i, i)
        // Runs whatever the touches queued on the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        val expected = (1..10).map { it to it }
        for (appId in listOf(APP_ID, "SECOND_APP")) {
            assertEquals(expected, runBlocking { TouchTracker.instance.loadTouches(appId) }.map { it.x to it.y })
            // A second load is empty, so loading removes the touches it returns.
            assertEquals(listOf<TouchPoint>(), runBlocking { TouchTracker.instance.loadTouches(appId) })
        }
        assertEquals(listOf("first", "full"), heard)

        runBlocking { StopCollectingCoroutine().start() }
        // Stopping collection sets the status back to READY.
        assertEquals(SdkStatus.READY, TouchTracker.instance.store.sdkStatus)
    }

    @Test
    fun idleReachesTheListenerFromWaitingAndNotFromAFullList() {
        // Straight after start, the idle check reaches the listener.
        IdleCheckTask().run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("idle"), heard)

        TouchTracker.instance.setState(CollectorState.WAITING_FOR_TOUCHES)
        // Moving to CAPACITY_IS_FULL is heard as full. The idle check that follows adds nothing
        // and leaves the state unchanged.
        TouchTracker.instance.setState(CollectorState.CAPACITY_IS_FULL)
        IdleCheckTask().run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("idle", "full"), heard)
        assertEquals(CollectorState.CAPACITY_IS_FULL, TouchTracker.instance.store.state)
    }

    @Test
    fun sensorEventsGiveOneSamplePerChangedOrientationAtMostFifty() {
        fun send(type: Int, vararg values: Float) = SensorCollector.onSensorChanged(
            SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build()
        )
        // Loads and removes the current samples; TouchDataLoader writes its list into the Ref.
        fun drain() = Ref.ObjectRef<ArrayList<TouchData>>().also { TouchDataLoader(it, PXSessionsManager.session!!).load() }.element
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f)
        // Drains whatever the magnetic reading produced, so the next count covers only the
        // accelerometer readings.
        drain()
        send(Sensor.TYPE_ACCELEROMETER, 3f, 0f, 9f)
        send(Sensor.TYPE_ACCELEROMETER, 3f, 0f, 9f)
        // The second reading is identical and does not change the orientation, so one sample
        // remains.
        assertEquals(1, drain().size)

        // Each reading tilts the device 1.5 degrees further, so each changes the orientation.
        for (i in 1..60) send(Sensor.TYPE_ACCELEROMETER, 9f * Math.tan(Math.toRadians(i * 1.5 - 45)).toFloat(), 0f, 9f)
        // x/z equals tan θ, with θ running from −43.5° at i = 1 to 45° at i = 60. Sixty changing
        // readings are expected to leave exactly fifty distinct rolls.
        val samples = drain()
        assertEquals(50, samples.map { it.roll }.distinct().size)
        // The earlier drain left nothing behind.
        assertEquals(0, drain().size)
    }

    @Test
    fun collectReportsTheLaunchCounterAndTheRecordedTouches() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        touch(activity, 5, 6)
        val session = PXSessionsManager.session!!
        // Each collect takes the touches recorded since the previous one.
        val first = PXSessionsManager.detectionCollector!!.collect(session, DeviceSettings())
        val second = PXSessionsManager.detectionCollector!!.collect(session, DeviceSettings())
        // The start's session sync was the first collect.
        assertEquals(listOf(1, 2), listOf(first.usageStats.launchCount, second.usageStats.launchCount))
        // So (5,6) appears only in the first report, and the second has no touches.
        assertEquals(listOf(5 to 6), first.deviceInfo.touchDatas.map { it.x to it.y })
        assertEquals(0, second.deviceInfo.touchDatas.size)
    }
}
