/*
 * Collects a detection for the current session, builds a device fingerprint from it, and stores
 * the collector's answer on the session. The Doctor is told only after that answer is stored.
 */
package com.evreren.mobile_sdk.session

import com.evreren.mobile_sdk.api_data.ApiClient
import com.evreren.mobile_sdk.api_data.ApiRequestData
import com.evreren.mobile_sdk.detections.device.DeviceIdentifier
import com.evreren.mobile_sdk.detections.device.DeviceSettings
import com.evreren.mobile_sdk.doctor_app.DoctorController

/**
 * Sends the current session's detection to the collector and keeps its answer
 */
class SessionSyncCoroutine {
    suspend fun getData() {
        // Does nothing before a session exists.
        val session = PXSessionsManager.session ?: return
        // Relies on start having set the detection collector.
        val detection = PXSessionsManager.detectionCollector!!.collect(session, DeviceSettings())
        val fingerprint = DeviceIdentifier(detection.deviceInfo.androidId, detection.deviceInfo.deviceModel)
        session.sessionData = ApiClient().getSessionData(session, ApiRequestData(fingerprint, detection, null, 1))
        // Runs after sessionData is set, so the Doctor sees the fresh answer.
        DoctorController.instance?.onBotDefenderStart()
    }
}
