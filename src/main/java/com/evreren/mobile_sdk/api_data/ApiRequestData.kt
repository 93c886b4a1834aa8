/*
 * Groups a device identifier with a detection result, a detection model and an attempt count. Only
 * the fingerprint is required; the other three may be null.
 */
package com.evreren.mobile_sdk.api_data

import com.evreren.mobile_sdk.detections.DetectionResult
import com.evreren.mobile_sdk.detections.device.DeviceIdentifier
import com.evreren.mobile_sdk.models.DetectionModel

class ApiRequestData(
    val fingerprint: DeviceIdentifier,
    val detection: DetectionResult?,
    val model: DetectionModel?,
    val attemptCount: Int?,
    )
