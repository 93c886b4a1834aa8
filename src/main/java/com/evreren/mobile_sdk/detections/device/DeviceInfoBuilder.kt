/*
 * Gathers a device snapshot from Android services, build properties and the file system into a
 * DeviceInfo. With a session, build first fills two Ref holders through the loaders, loading
 * touches in a coroutine and motion samples directly; without one, both lists stay empty. Each
 * system service may be missing, and its fields then fall back to false, 0 or null.
 */
package com.evreren.mobile_sdk.detections.device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.view.WindowManager
import app.touch.TouchPoint
import com.evreren.mobile_sdk.session.Session
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * Builds a [DeviceInfo] from the device; with a session, it drains that app id's touches and
 * motion samples into it.
 */
class DeviceInfoBuilder(private val session: Session?, private val settings: DeviceSettings) {

    fun build(context: Context): DeviceInfo {
        // Ref holders let the loaders fill or replace the lists, and element is read only after
        // both have run.
        val touches = Ref.ObjectRef<ArrayList<TouchPoint>>().apply { element = arrayListOf() }
        val motions = Ref.ObjectRef<ArrayList<TouchData>>().apply { element = arrayListOf() }
        session?.let {
            // runBlocking finishes the touch load before the motion load starts.
            runBlocking { SessionDataLoader(touches, it).load() }
            TouchDataLoader(motions, it).load()
        }

        val metrics = context.resources.displayMetrics
        val packageManager = context.packageManager
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Keeps only the size bits of the layout, so LARGE and XLARGE screens count as tablets.
        val screenSize = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        // androidId and systemOsVersion fall back to empty strings; isEmulator and isRooted are
        // judged from build strings and from su binaries at fixed paths.
        return DeviceInfo(
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            screenDensity = metrics.densityDpi,
            buildId = Build.ID,
            isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE,
            rotation = windowManager?.defaultDisplay?.rotation ?: 0,
            networkType = connectivityManager?.activeNetworkInfo?.type,
            systemOsVersion = System.getProperty("os.version") ?: "",
            deviceBoard = Build.BOARD,
            deviceUser = Build.USER,
            isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") || Build.MODEL.contains("Emulator"),
            isDebuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
            hasNfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC),
            hasBluetooth = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH),
            hasGyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null,
            hasMagnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null,
            hasAccelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null,
            batteryStatus = battery?.let {
                // The battery intent is the last sticky broadcast, read without registering a
                // receiver; CHARGING and FULL both count as charging.
                val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // The level is scaled to percent, with the scale kept at least 1 so it never
                // divides by zero: level 150 of scale 200 gives 75, and a missing level gives 0.
                BatteryStatus(
                    it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1),
                    status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                )
            },
            deviceLanguage = Locale.getDefault().language,
            totalStorage = StatFs(Environment.getDataDirectory().path).totalBytes,
            isRooted = Build.TAGS?.contains("test-keys") == true ||
                listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() },
            isTouchEnabled = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
            touchDatas = touches.element,
            deviceMotionDatas = motions.element,
        )
    }
}
