/*
 * Runs the README's example. A Robolectric application registers motion sensors and starts the SDK
 * at creation; the test then joins that start, feeds in touches and sensor readings, collects a
 * detection and prints what it holds. It ends by making an SDK call fail on another thread and
 * printing whether a crash report is stored before and after a second start.
 */
package example

import android.app.Activity
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import com.evreren.mobile_sdk.EvreRen
import com.evreren.mobile_sdk.detections.device.DeviceSettings
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.main.PXPolicy
import com.evreren.mobile_sdk.session.PXSessionsManager
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The app's part: it starts the SDK when it is created, on a device with motion sensors
 */
class ExampleApp : Application() {
    /**
     * Set in onCreate to the thread that start returns; reading it before onCreate throws.
     */
    lateinit var sync: Thread

    override fun onCreate() {
        super.onCreate()
        // The shadow sensors are added before the start so the SDK finds an accelerometer and a
        // magnetic field sensor.
        val sensors = shadowOf(getSystemService(SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // The collector URL comes from the example.collector system property; the !! throws if it
        // is unset.
        sync = EvreRen.start(this, "EXAMPLE_APP", PXPolicy(collectorUrl = System.getProperty("example.collector")!!))
    }
}

/**
 * The README's example, run by ./run-example against stubs/collector
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ReadmeExample {
    @Test
    fun example() {
        val app = RuntimeEnvironment.getApplication() as ExampleApp
        app.sync.join()
        val session = PXSessionsManager.session!!
        println("vid from the collector: ${session.sessionData?.vid}")

        // The user touches a screen while the device moves.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sensorManager = shadowOf(app.getSystemService(Application.SENSOR_SERVICE) as SensorManager)
        // Each touch is followed by one reading per sensor with values (1+i, 2, 9-i), which gives
        // (1, 2, 9), (2, 2, 8) and (3, 2, 7) for the three points.
        for ((i, point) in listOf(10f to 20f, 30f to 40f, 50f to 60f).withIndex()) {
            activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.first, point.second, 0))
            for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
                sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(type))
                    .setValues(floatArrayOf(1f + i, 2f, 9f - i))
                    .build())
            }
        }
        val detection = PXSessionsManager.detectionCollector!!.collect(session, DeviceSettings())
        println("touches drained: ${detection.deviceInfo.touchDatas}")
        println("motion samples drained: ${detection.deviceInfo.deviceMotionDatas.map { "(${it.pitch}, ${it.roll}, ${it.yaw})" }}")

        // An SDK call fails on a thread of the app; the crash reporter keeps the report.
        thread { EvreRen.setWebViewCookies("not a url") }.join()
        println("crash report stored: ${LocalDataStore.get(LocalDataKey.EXCEPTION, "EXAMPLE_APP") != null}")

        // The next start sends it.
        EvreRen.start(app, "EXAMPLE_APP", PXPolicy(collectorUrl = System.getProperty("example.collector")!!)).join()
        println("crash report stored after the next start: ${LocalDataStore.get(LocalDataKey.EXCEPTION, "EXAMPLE_APP") != null}")
    }
}
