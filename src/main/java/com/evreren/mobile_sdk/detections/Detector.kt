/*
 * The contract for collecting a detection per session and returning the latest one, which may be
 * null.
 */
package com.evreren.mobile_sdk.detections

import com.evreren.mobile_sdk.detections.device.DeviceSettings
import com.evreren.mobile_sdk.session.Session

interface Detector {
    fun collect(session: Session, settings: DeviceSettings): DetectionResult

    fun getLatestDetection(): DetectionResult?
}
