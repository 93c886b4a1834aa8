/*
 * Acts as an uncaught exception handler: when a crash's stack trace passes through SDK code, it
 * saves a JSON crash report, then passes the crash on to the handler it replaced. The report is
 * stored in LocalDataStore under the EXCEPTION key for appId. ExceptionReportTask later sends it
 * through the shared apiClient and clears the entry once sending succeeds.
 */
package com.evreren.mobile_sdk.exception_handler

import android.app.Application
import com.evreren.mobile_sdk.api_data.ApiClient
import com.evreren.mobile_sdk.configurations.ReportKeys
import com.evreren.mobile_sdk.detections.app.AppInfoCollector
import com.evreren.mobile_sdk.detections.device.DeviceInfoBuilder
import com.evreren.mobile_sdk.detections.device.DeviceSettings
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.session.PXSessionsManager
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Catches crashes and stores a report for those originating in the EvreRen SDK
 */

internal object CrashReporter: Thread.UncaughtExceptionHandler {
    internal val apiClient = ApiClient()
    internal var previousHandler: Thread.UncaughtExceptionHandler? = null
    internal var installed = false
    internal var enabled = false
    internal var appId: String? = null
    private var handlingCrash = false

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // This guards against re-entry while a crash is being handled. The flag is private and
        // never reset, so only the first crash in the process is stored; later ones still reach
        // the previous handler.
        if (handlingCrash) {
            previousHandler?.uncaughtException(thread, throwable)
            return
        }
        handlingCrash = true

        // A crash counts as the SDK's if any frame's class name starts with the prefix, even when
        // the throwing frame is in app code.
        val shouldReport = throwable.stackTrace.any {
            it.className.startsWith("com.evreren.mobile_sdk")
        }

        if (shouldReport) {
            val body  = HashMap<String, Any?>()

            // With no Application known, body stays empty and the stored report is just {}.
            val application: Application? = PXSessionsManager.application
            application?.let {
                val deviceInfo = DeviceInfoBuilder(null, DeviceSettings()).build(it)
                val appInfo = AppInfoCollector().getAppInfo(it)
                val strings: MutableList<String> = ArrayList()
                throwable.stackTrace.mapTo(strings) { it.toString() }

                body[ReportKeys.STACK.key] = strings
                body[ReportKeys.EXCEPTION_DESC.key] = throwable.toString()
                body[ReportKeys.EXCEPTION_REASON.key] = throwable.message.toString()
                // Seconds since the epoch: 1,700,000,000,123 ms becomes 1700000000.
                body[ReportKeys.TIME.key] = Date().time / 1000
                body[ReportKeys.APP_ID.key] = appId
                body[ReportKeys.APP_VERSION.key] = appInfo.appVersion
                body[ReportKeys.BUNDLE_NAME.key] = appInfo.bundleName
                body[ReportKeys.APP_NAME.key] = appInfo.appName
                body[ReportKeys.SDK_VERSION.key] = appInfo.sdkVersion
                body[ReportKeys.DEVICE_MODEL.key] = deviceInfo.deviceModel
                body[ReportKeys.OS_VERSION.key] = deviceInfo.osVersion
            }

            // putOpt skips null values, so a null appId or app field is left out of the JSON.
            val json = JSONObject()
            for ((key, value) in body) {
                json.putOpt(key, value)
            }

            val data = json.toString()
            // Without an appId nothing is stored, because the store entry is keyed by it.
            appId?.let { LocalDataStore.put(data, LocalDataKey.EXCEPTION, it) }
        }

        // Runs whether or not a report was made, so the earlier handler still receives the crash.
        previousHandler?.uncaughtException(thread, throwable)
    }
}
