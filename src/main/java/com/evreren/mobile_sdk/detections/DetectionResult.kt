/*
 * One detection: device and app info, usage counts and its date, all read-only.
 */
package com.evreren.mobile_sdk.detections

import com.evreren.mobile_sdk.detections.app.AppInfo
import com.evreren.mobile_sdk.detections.device.DeviceInfo
import com.evreren.mobile_sdk.detections.usage.UsageStats
import java.util.Date

class DetectionResult(
    val deviceInfo: DeviceInfo,
    val appInfo: AppInfo,
    val usageStats: UsageStats,
    val date: Date,
)
