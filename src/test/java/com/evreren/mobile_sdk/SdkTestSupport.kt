/*
 * Shared setup for the Robolectric tests. TestCollector stands in for the collector on a
 * MockWebServer, and startSdk resets process-wide SDK state before each start, so tests do not see
 * one another's crash handler, Doctor, touches or sensor buffers.
 */
package com.evreren.mobile_sdk

import app.touch.TouchStore
import app.touch.TouchTracker
import com.evreren.mobile_sdk.doctor_app.DoctorController
import com.evreren.mobile_sdk.exception_handler.CrashReporter
import com.evreren.mobile_sdk.main.PXPolicy
import com.evreren.mobile_sdk.detections.device.SensorCollector
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment

const val APP_ID = "TEST_APP"

/**
 * A collector: answers the session-data call with a vid and a token cookie, and keeps the reports
 */
class TestCollector : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    /**
     * The trailing slash is dropped so that paths such as /report can be appended.
     */
    val url: String get() = server.url("").toString().trimEnd('/')
    /**
     * Tests raise this, for example to 400, to make the collector refuse reports.
     */
    var reportStatus = 200
    val reports = mutableListOf<String>()

    /**
     * Any path other than /report gets the session-data answer, so the start's sync always
     * receives vid-1 and token-1.
     */
    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/report" -> MockResponse().setResponseCode(reportStatus).also { reports += request.body.readUtf8() }
        else -> MockResponse().setBody("""{"vid":"vid-1","cookies":[{"name":"_pxtoken","value":"token-1"}]}""")
    }
}

/**
 * Clears what an earlier test's start left in the process, then starts the SDK as an app does
 */
fun startSdk(policy: PXPolicy): Thread {
    CrashReporter.installed = false
    // handlingCrash is private, so it is reset through reflection; the field sits on an object and
    // is static, hence the null receiver.
    CrashReporter::class.java.getDeclaredField("handlingCrash").apply { isAccessible = true }.setBoolean(null, false)
    DoctorController.instance = null
    TouchTracker.instance.store = TouchStore()
    SensorCollector.touchBuffers.clear()
    // Returns the start's thread; callers join it to wait until the session sync has stored its
    // answer.
    return EvreRen.start(RuntimeEnvironment.getApplication(), APP_ID, policy)
}
