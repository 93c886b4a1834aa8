/*
 * Holds one snapshot of device state supplied by the caller, plus fields read from
 * android.os.Build when each instance is constructed.
 */
package com.evreren.mobile_sdk.detections.device

import android.os.Build
import app.touch.TouchPoint
import java.util.UUID

/**
 * touchDatas holds TouchPoint records, while deviceMotionDatas holds orientation samples (time,
 * pitch, roll, yaw) drained from SensorCollector buffers.
 */
class DeviceInfo(
    val androidId: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val screenDensity: Int,
    val buildId: String?,
    val isTablet: Boolean,
    val rotation: Int,
    val networkType: Int?,
    val systemOsVersion: String,
    val deviceBoard: String,
    val deviceUser: String,
    val isEmulator: Boolean,
    val isDebuggable: Boolean,
    val hasNfc: Boolean,
    val hasBluetooth: Boolean,
    val hasGyroscope: Boolean,
    val hasMagnetometer: Boolean,
    val hasAccelerometer: Boolean,
    val batteryStatus: BatteryStatus?,
    val deviceLanguage: String,
    val totalStorage: Long,
    val isRooted: Boolean,
    val isTouchEnabled: Boolean,
    val touchDatas: ArrayList<TouchPoint>,
    val deviceMotionDatas: ArrayList<TouchData>
) {
    /**
     * Build values are fixed for the process, so these fields repeat across snapshots of the same
     * device.
     */
    val osVersion: String = Build.VERSION.RELEASE
    val sdkVersion: Int = Build.VERSION.SDK_INT
    val deviceModel: String = Build.MODEL
    val deviceName: String = Build.DEVICE
    /**
     * A new random UUID is generated per instance, so it differs between snapshots.
     */
    val uuid: String = UUID.randomUUID().toString()
    val deviceManufacturer: String = Build.MANUFACTURER
    val deviceFingerprint: String = Build.FINGERPRINT
    val deviceBootloader: String = Build.BOOTLOADER
    val deviceBrand: String = Build.BRAND
    val deviceDisplay: String = Build.DISPLAY
    val deviceHardware: String = Build.HARDWARE
}
