/*
 * Builds one DetectionResult per call from device info, app metadata and usage stats, increments a
 * per-app launch counter in local storage, and caches the result so getLatestDetection can return
 * it without collecting again.
 */
package com.evreren.mobile_sdk.detections

import android.content.Context
import com.evreren.mobile_sdk.detections.app.AppInfoCollector
import com.evreren.mobile_sdk.detections.device.DeviceInfoBuilder
import com.evreren.mobile_sdk.detections.device.DeviceSettings
import com.evreren.mobile_sdk.detections.usage.UsageStats
import com.evreren.mobile_sdk.detections.usage.UsageTimer
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.session.Session
import java.util.Date

/**
 * DetectionCollector is responsible for collecting the necessary data for computing detections.
 */
internal class DetectionCollector(private val context: Context) : Detector {

    /**
     * Stays null until the first collect call finishes; each later call replaces it.
     */
    private var latestDetection: DetectionResult? = null

    override fun collect(
        session: Session,
        settings: DeviceSettings
    ): DetectionResult {
        val deviceInfo = DeviceInfoBuilder(session,settings).build(context)
        val appInfo = AppInfoCollector().getAppInfo(context)

        val launchNumberKey = LocalDataKey.RESUME_COUNTER
        val prefs = LocalDataStore.getPreferences(session.appId)
        // A missing store or key reads as 0. Usage stats get the value read before the increment,
        // so a stored 4 is reported as 4 while 5 is saved.
        val launchCounter = prefs?.getInt(launchNumberKey.key, 0) ?: 0
        LocalDataStore.saveCounter(launchCounter + 1, session.appId);
        // This is the elapsed milliseconds since UsageTimer.startTime, narrowed to Int, so it
        // wraps negative after about 24.8 days.
        val usageStats = UsageStats(launchCounter, (Date().time - UsageTimer.startTime).toInt())
        val detectionResult = DetectionResult(deviceInfo, appInfo, usageStats, Date())
        latestDetection = detectionResult
        return detectionResult
    }

    override fun getLatestDetection(): DetectionResult? {
        return latestDetection
    }
}
