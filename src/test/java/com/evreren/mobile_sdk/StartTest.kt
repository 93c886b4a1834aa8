/*
 * Checks what EvreRen.start sets up and how crash reports are stored and sent, against a
 * TestCollector. start installs a recording default handler first, so the SDK's crash reporter
 * chains to it and every crash that reaches the app is counted in crashes.
 */
package com.evreren.mobile_sdk

import app.touch.SdkStatus
import app.touch.TouchTracker
import com.evreren.mobile_sdk.api_data.CollectorState
import com.evreren.mobile_sdk.api_data.ConnectionStateHolder
import com.evreren.mobile_sdk.business_logic.SdkRequestHelper
import com.evreren.mobile_sdk.detections.device.SensorCollector
import com.evreren.mobile_sdk.exception_handler.CrashReporter
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.main.PXPolicy
import com.evreren.mobile_sdk.requests_interceptor.RequestInterceptor
import com.evreren.mobile_sdk.session.PXSessionsManager
import com.evreren.mobile_sdk.session.SessionSyncCoroutine
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val collector = TestCollector()
    private val crashes = mutableListOf<Throwable>()

    private fun start(): Thread {
        // Set before startSdk, so it becomes the handler the SDK's reporter passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        return startSdk(PXPolicy(collectorUrl = collector.url))
    }

    @Test
    fun startSetsTheSdkGoingAndChainsTheCrashHandler() {
        start().join()
        // The reporter replaces the default handler and keeps the earlier one as previousHandler.
        assertSame(CrashReporter, Thread.getDefaultUncaughtExceptionHandler())
        assertNotNull(CrashReporter.previousHandler)
        assertTrue(CrashReporter.enabled)
        assertEquals(SdkStatus.RUNNING, TouchTracker.instance.store.sdkStatus)
        assertTrue(SensorCollector.touchBuffers.containsKey(APP_ID))
        assertNotNull(RequestInterceptor.blockService)
        assertNotNull(RequestInterceptor.challengeService)
        assertEquals("vid-1", PXSessionsManager.session!!.sessionData!!.vid)
        assertEquals("token-1", PXSessionsManager.session!!.sessionData!!.findCookie()!!.value)

        // An SDK call that throws on an app thread: the report is stored and the previous handler runs.
        thread { SdkRequestHelper().createCookie("not a url", "name", "value") }.join()
        // The stored report names the exception type, and the crash still reached the recording
        // handler once.
        assertTrue(LocalDataStore.get(LocalDataKey.EXCEPTION, APP_ID)!!.contains("MalformedURLException"))
        assertEquals(1, crashes.size)
        // A second crash is also passed on, making two.
        thread { SdkRequestHelper().createCookie("not a url either", "name", "value") }.join()
        assertEquals(2, crashes.size)
    }

    @Test
    fun aCrashWithoutAnSdkFrameStoresNothing() {
        start().join()
        // The stack trace is reduced to a single frame outside the SDK's package, so the reporter
        // finds no SDK frame.
        thread {
            throw IllegalStateException("app").apply { stackTrace = arrayOf(StackTraceElement("com.example.App", "run", "App.kt", 1)) }
        }.join()
        // Nothing is stored, yet the crash still reaches the previous handler.
        assertNull(LocalDataStore.get(LocalDataKey.EXCEPTION, APP_ID))
        assertEquals(1, crashes.size)
    }

    @Test
    fun theNextStartSendsTheStoredReportAndKeepsItWhenRefused() {
        start().join()
        // Plants a report as if a crash had happened since the first start.
        LocalDataStore.put("{\"stack\":\"first\"}", LocalDataKey.EXCEPTION, APP_ID)
        start().join()
        // The next start posts the stored text as it is, and clears it once the collector accepts.
        assertEquals(listOf("{\"stack\":\"first\"}"), collector.reports)
        assertNull(LocalDataStore.get(LocalDataKey.EXCEPTION, APP_ID))

        LocalDataStore.put("{\"stack\":\"second\"}", LocalDataKey.EXCEPTION, APP_ID)
        // From here on the collector answers 400 to reports.
        collector.reportStatus = 400
        start().join()
        // The report was still sent, hence two, but it is kept for a later start.
        assertEquals(2, collector.reports.size)
        assertEquals("{\"stack\":\"second\"}", LocalDataStore.get(LocalDataKey.EXCEPTION, APP_ID))
    }

    @Test
    fun aRetryAfterADroppedConnectionMarksConnectionError() {
        start().join()
        var stateAtAnswer: CollectorState? = null
        var calls = 0
        // The first two requests are dropped. The third records the connection state on the server
        // thread before answering.
        collector.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (++calls <= 2) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                stateAtAnswer = ConnectionStateHolder.state
                return MockResponse().setBody("""{"vid":"vid-2","cookies":[]}""")
            }
        }
        runBlocking { SessionSyncCoroutine().getData() }
        // By the third request the retries had set CONNECTION_ERROR, and the successful answer
        // then set SUCCESS.
        assertEquals(CollectorState.CONNECTION_ERROR, stateAtAnswer)
        assertEquals(CollectorState.SUCCESS, ConnectionStateHolder.state)
        assertEquals("vid-2", PXSessionsManager.session!!.sessionData!!.vid)

        // A pinning error stays the known cause when a retry then reports a connection error.
        ConnectionStateHolder.setState(CollectorState.PINNING_ERROR)
        // Resets the counter so the next sync again meets two dropped connections.
        calls = 0
        runBlocking { SessionSyncCoroutine().getData() }
        assertEquals(CollectorState.PINNING_ERROR, stateAtAnswer)
    }
}
