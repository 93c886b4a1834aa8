/*
 * Drives EvreRenInterceptor end to end. An OkHttpClient with the interceptor calls a mock site,
 * while a TestCollector serves the start's session sync, so headers, blocks, challenge screens and
 * retries can be checked. SdkRequestHelper is also called directly for its header, domain and
 * cookie rules. Each test's start restarts the SDK, but the site's request count carries over
 * between starts within a test.
 */
package com.evreren.mobile_sdk

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.evreren.mobile_sdk.api_data.CollectorState
import com.evreren.mobile_sdk.business_logic.SdkRequestHelper
import com.evreren.mobile_sdk.business_logic.ValidationType
import com.evreren.mobile_sdk.configurations.ConfigStrings
import com.evreren.mobile_sdk.configurations.ParamKeys
import com.evreren.mobile_sdk.main.PXPolicy
import com.evreren.mobile_sdk.main.PXPolicyUrlRequestInterceptionType
import com.evreren.mobile_sdk.requests_interceptor.ChallengeActivity
import com.evreren.mobile_sdk.requests_interceptor.EvreRenInterceptor
import com.evreren.mobile_sdk.requests_interceptor.RequestInterceptor
import com.evreren.mobile_sdk.session.PXSessionsManager
import com.evreren.mobile_sdk.session.Session
import com.evreren.mobile_sdk.session.SessionCookie
import com.evreren.mobile_sdk.session.SessionData
import java.net.URL
import java.util.Base64
import kotlin.concurrent.thread
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterceptionTest {
    private val collector = TestCollector()
    private val site = MockWebServer()
    /**
     * One client is built once, and the tests rely on it following whichever start ran last.
     */
    private val client = OkHttpClient.Builder().addInterceptor(EvreRenInterceptor()).build()
    /**
     * The body ChallengeActivity expects: the base64 of a small HTML page.
     */
    private val blockPage = Base64.getEncoder().encodeToString("<html>challenge</html>".toByteArray())
    private val helper = SdkRequestHelper()

    /**
     * The arguments are positional: interception type, doctor check, collector URL, and the hosts
     * per app id, here only localhost for APP_ID.
     */
    private fun start(type: PXPolicyUrlRequestInterceptionType, doctor: Boolean = false) = startSdk(PXPolicy(
        type, doctor, collector.url, mapOf(APP_ID to listOf("localhost"))
    )).join()

    private fun url(host: String = "localhost"): HttpUrl = site.url("/data").newBuilder().host(host).build()

    /**
     * Returns a 403 whose JSON body field holds the page; the text is inserted without escaping.
     */
    private fun block(body: String = blockPage) = site.enqueue(MockResponse().setResponseCode(403).setBody("{\"body\":\"$body\"}"))

    /**
     * Calls url on an app thread; solve = true solves the challenge screen, false closes it
     */
    private fun fetch(url: HttpUrl, solve: Boolean? = null): String {
        var body = ""
        // The call runs on its own thread because it blocks until the challenge answers, while
        // this thread must idle the main looper for the screen to start.
        val call = thread { body = client.newCall(Request.Builder().url(url).build()).execute().body!!.string() }
        if (solve != null) {
            var intent: Intent? = null
            val deadline = System.currentTimeMillis() + 10_000
            // Idles the main looper so ChallengeService's posted startActivity runs, and stops
            // once the started intent is the challenge screen; it fails after ten seconds.
            while (intent?.component?.className != ChallengeActivity::class.java.name) {
                check(System.currentTimeMillis() < deadline) { "no challenge screen" }
                shadowOf(Looper.getMainLooper()).idle()
                intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            }
            // The screen is built from the intent the service sent, so it carries the same body
            // extra.
            val screen = Robolectric.buildActivity(ChallengeActivity::class.java, intent).setup()
            val webView = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // solved completes the wait with true. Destroying the screen instead completes it with
            // false through onDestroy.
            if (solve) (shadowOf(webView).getJavascriptInterface(ChallengeActivity.BRIDGE_NAME) as ChallengeActivity.Bridge).solved()
            else screen.pause().stop().destroy()
        }
        call.join()
        return body
    }

    @Test
    fun theSdkHeadersReachOnlyTheInterceptedDomains() {
        start(PXPolicyUrlRequestInterceptionType.INTERCEPT)
        site.enqueue(MockResponse().setBody("ok"))
        site.enqueue(MockResponse().setBody("ok"))
        assertEquals("ok", fetch(url()))
        // The header under ParamKeys.get(9) carries the vid from the collector's answer.
        assertEquals("vid-1", site.takeRequest().getHeader(ParamKeys.get(9)))
        assertEquals("ok", fetch(url("127.0.0.1")))
        assertNull(site.takeRequest().getHeader(ParamKeys.get(9)))

        // With no hosts for the app id, every host is intercepted except api.evreren.net, and the
        // default NONE policy intercepts nothing.
        val everyHost = Session(APP_ID, PXPolicy(PXPolicyUrlRequestInterceptionType.INTERCEPT))
        assertTrue(helper.shouldInterceptUrl(URL("https://shop.example"), everyHost, ValidationType.NATIVE))
        assertFalse(helper.shouldInterceptUrl(URL("https://api.evreren.net"), everyHost, ValidationType.NATIVE))
        assertFalse(helper.shouldInterceptUrl(URL("https://shop.example"), Session(APP_ID, PXPolicy()), ValidationType.NATIVE))
        assertTrue(helper.isUrlInterceptionEnabled(everyHost))
        assertFalse(helper.isUrlInterceptionEnabled(Session(APP_ID, PXPolicy())))
    }

    @Test
    fun aBlockComesBackAsThePxErrorOfTheChallenge() {
        start(PXPolicyUrlRequestInterceptionType.INTERCEPT)
        block()
        block()
        // Both answers come back as px_error JSON: true for a solved challenge, false for a closed
        // one.
        assertEquals(RequestInterceptor.buildPxErrorJson(true).toString(), fetch(url(), solve = true))
        assertEquals(RequestInterceptor.buildPxErrorJson(false).toString(), fetch(url(), solve = false))
        // A body that is not base64 is expected to come back unchanged, with no screen to answer.
        block("not base64!")
        assertEquals("{\"body\":\"not base64!\"}", fetch(url()))
    }

    @Test
    fun aSolvedChallengeSendsTheRequestAgainUnlessTheDoctorChecks() {
        start(PXPolicyUrlRequestInterceptionType.INTERCEPT_AND_RETRY_REQUEST)
        block()
        site.enqueue(MockResponse().setBody("ok"))
        // Solving makes the interceptor send the request again, and the second answer is ok, so
        // there are two requests in all.
        assertEquals("ok", fetch(url(), solve = true))
        assertEquals(2, site.requestCount)

        // With the doctor check on, there is no retry: the solved error comes back and the count
        // grows by one, from 2 to 3.
        start(PXPolicyUrlRequestInterceptionType.INTERCEPT_AND_RETRY_REQUEST, doctor = true)
        block()
        assertTrue(EvreRen.isChallengeSolvedError(fetch(url(), solve = true)))
        assertEquals(3, site.requestCount)
    }

    @Test
    fun buildParamsCarriesTheCollectorStateAndTheCookieFallbacks() {
        val session = Session(APP_ID, PXPolicy())
        // The value under ParamKeys.get(13) is present only for the two error states. It holds the
        // session id xor-encoded with that state's config string.
        for (state in CollectorState.values()) {
            val expected = when (state) {
                CollectorState.PINNING_ERROR -> helper.xorEncode("uuid", ConfigStrings.get(4))
                CollectorState.CONNECTION_ERROR -> helper.xorEncode("uuid", ConfigStrings.get(5))
                else -> null
            }
            assertEquals(expected, helper.buildParams(session, null, null, state, "uuid")[ParamKeys.get(13)])
        }
        // An empty cookie value is replaced by ConfigStrings.get(3); a non-empty one is kept while
        // the session has no data.
        assertEquals(ConfigStrings.get(3), helper.buildParams(session, "", null, CollectorState.SUCCESS, "uuid")[ParamKeys.get(4)])
        assertEquals("original", helper.buildParams(session, "original", null, CollectorState.SUCCESS, "uuid")[ParamKeys.get(4)])
        session.sessionData = SessionData("vid", listOf(SessionCookie("_pxtoken", "t")))
        // Once session data exists, its token cookie replaces the passed value, in name:value
        // form.
        assertEquals("_pxtoken:t", helper.buildParams(session, "original", null, CollectorState.SUCCESS, "uuid")[ParamKeys.get(4)])
    }

    @Test
    fun cookiesPairNamesAndValuesAndReachTheWebView() {
        start(PXPolicyUrlRequestInterceptionType.INTERCEPT)
        val deviceInfo = PXSessionsManager.detectionCollector!!.getLatestDetection()!!.deviceInfo
        val withoutData = Session(APP_ID, PXPolicy())
        // Without session data only _pxwvm and an empty _pxhd are made. With it, _pxvid and
        // _pxtoken come first.
        assertEquals(listOf("_pxwvm=1", "_pxhd="), helper.createCookies("https://www.shop.example/", withoutData, deviceInfo).map { "${it.name}=${it.value}" })
        val cookies = helper.createCookies("https://www.shop.example/", PXSessionsManager.session!!, deviceInfo)
        assertEquals(listOf("_pxvid=vid-1", "_pxtoken=token-1", "_pxwvm=1", "_pxhd="), cookies.map { "${it.name}=${it.value}" })
        // The cookie domain drops the leading www and starts with a dot.
        assertEquals(".shop.example", cookies[0].domain)

        // Writes into the platform CookieManager, which is then read back; besides the vid, a
        // _px_mobile_data cookie is expected.
        EvreRen.setWebViewCookies("https://www.shop.example/")
        val stored = CookieManager.getInstance().getCookie("https://www.shop.example/")
        assertTrue(stored, stored.contains("_pxvid=vid-1") && stored.contains("_px_mobile_data="))
    }
}
