/*
 * The SDK's public entry point. start sets up the session, crash handling, touch and sensor
 * collection and request interception in order, then returns a thread for the network work.
 * setWebViewCookies copies the session's cookies into the web view store. isChallengeSolvedError
 * compares a response body with the interceptor's solved-challenge error.
 */
package com.evreren.mobile_sdk

import android.app.Application
import android.webkit.CookieManager
import app.touch.RegisterAppIdsCoroutine
import app.touch.StartCollectingCoroutine
import app.touch.TouchTracker
import com.evreren.mobile_sdk.business_logic.SdkRequestHelper
import com.evreren.mobile_sdk.detections.app.AppInfoCollector
import com.evreren.mobile_sdk.detections.device.DeviceInfoBuilder
import com.evreren.mobile_sdk.detections.device.DeviceSettings
import com.evreren.mobile_sdk.detections.device.SensorBufferInitializer
import com.evreren.mobile_sdk.detections.device.SensorCollector
import com.evreren.mobile_sdk.doctor_app.DoctorController
import com.evreren.mobile_sdk.exception_handler.CrashReporter
import com.evreren.mobile_sdk.exception_handler.ExceptionReportTask
import com.evreren.mobile_sdk.main.PXPolicy
import com.evreren.mobile_sdk.requests_interceptor.BlockService
import com.evreren.mobile_sdk.requests_interceptor.ChallengeService
import com.evreren.mobile_sdk.requests_interceptor.RequestInterceptor
import com.evreren.mobile_sdk.session.PXSessionsManager
import com.evreren.mobile_sdk.session.SessionSyncCoroutine
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object EvreRen {

    fun sdkVersion(): String = "1.0.0"

    /**
     * Starts the SDK for the app; call it from Application.onCreate. The returned thread sends a
     * stored crash report and syncs the session.
     */
    fun start(application: Application, appId: String, policy: PXPolicy): Thread {
        // This comes first because the background thread reads PXSessionsManager.sessionId and
        // setWebViewCookies needs its session.
        PXSessionsManager.start(application, appId, policy)

        // The installed flag keeps a second start from saving CrashReporter as its own previous
        // handler; enabled and appId are still refreshed on every call.
        if (!CrashReporter.installed) {
            CrashReporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter)
            CrashReporter.installed = true
        }
        CrashReporter.enabled = true
        CrashReporter.appId = appId

        val appIds = arrayListOf(appId)
        TouchTracker.instance.registerLifecycle(application)
        // start does not return until the app id is registered and collection has begun, with
        // registration first.
        runBlocking {
            RegisterAppIdsCoroutine(appIds).start()
            StartCollectingCoroutine().start()
        }
        SensorCollector.start(application)
        SensorBufferInitializer(appIds).initialize()

        RequestInterceptor.blockService = BlockService()
        RequestInterceptor.challengeService = ChallengeService(application)

        // Without the policy flag, DoctorController.instance is left as it was; the ?. calls on it
        // do nothing while it is null.
        if (policy.doctorCheckEnabled) {
            DoctorController.instance = DoctorController(appId, application)
        }

        // The thread starts at once and sends the crash report before the session sync; callers
        // may join it to wait.
        return thread {
            runBlocking {
                // This device info has no session, so it carries no touches or motion samples.
                val deviceInfo = DeviceInfoBuilder(null, DeviceSettings()).build(application)
                val appInfo = AppInfoCollector().getAppInfo(application)
                ExceptionReportTask(appId, PXSessionsManager.sessionId, deviceInfo, appInfo).run()
                try {
                    SessionSyncCoroutine().getData()
                } catch (e: Exception) {
                    // A failed sync leaves the session without data, and the app goes on.
                }
            }
        }
    }

    /**
     * Puts the session's cookies for url into the web view cookie store
     */
    fun setWebViewCookies(url: String) {
        // Nothing is written until a session exists.
        val session = PXSessionsManager.session ?: return
        // Throws if PXSessionsManager.application is null.
        val deviceInfo = DeviceInfoBuilder(null, DeviceSettings()).build(PXSessionsManager.application!!)
        val helper = SdkRequestHelper()
        val cookieManager = CookieManager.getInstance()
        (helper.createCookies(url, session, deviceInfo) + helper.createMobileDataCookies(url, session, deviceInfo)).forEach {
            // Both the ordinary and the mobile-data cookies are set, each as one string such as
            // name=value; Domain=d; Path=/.
            cookieManager.setCookie(url, "${it.name}=${it.value}; Domain=${it.domain}; Path=${it.path}")
        }
        DoctorController.instance?.onWebViewSynced()
    }

    /**
     * True for the px_error body of a request whose challenge the user solved
     */
    fun isChallengeSolvedError(response: String): Boolean = try {
        // Only px_error is compared; a body that is not JSON or lacks px_error throws, and the
        // catch turns that into false.
        JSONObject(response).getString("px_error") == RequestInterceptor.buildPxErrorJson(true).getString("px_error")
    } catch (e: Exception) {
        false
    }
}
