package com.evreren.mobile_sdk.exception_handler

import com.evreren.mobile_sdk.detections.app.AppInfo
import com.evreren.mobile_sdk.detections.device.DeviceInfo
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore

/**
 * ExceptionReportTask task for sending exception reports
 * @param appId Application’s ID
 * @param clientId Client identifier sent with the report
 * @param deviceInfo Device’s info
 * @param appInfo Application’s info
 */
class ExceptionReportTask (
    private val appId: String,
    private val clientId: String,
    private val deviceInfo: DeviceInfo,
    private val appInfo: AppInfo
) {
    /**
     * Run the exception task
     */
     suspend fun run() {
        // If the send throws, the method returns before the clear below, so the stored report is
        // kept for a later run.
        try {
            // Send the exception report.
            CrashReporter.apiClient.sendReport(
                appId = appId,
                clientId = clientId,
                isCrossOriginMode = true,
                deviceInfo = deviceInfo,
                appInfo = appInfo
            )
        } catch (e: Exception) {
            return
        }

        // The clear is guarded on its own so that a storage failure after a successful send is
        // swallowed instead of reaching the caller.
        try {
            // If everything went fine, delete the locally stored exception report
            LocalDataStore.put(null, LocalDataKey.EXCEPTION, appId)
        } catch (e: Exception) {
            return
        }
    }
}
