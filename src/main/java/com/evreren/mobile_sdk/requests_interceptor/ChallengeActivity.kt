/*
 * Shows a block page in a WebView and reports the user's answer through a shared deferred. The
 * page's JavaScript bridge completes it with true, and destroying the screen completes it with
 * false.
 */
package com.evreren.mobile_sdk.requests_interceptor

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred

/**
 * Shows a block page; the page calls EvreRenChallenge.solved() when the user solved it. Closing
 * the screen otherwise cancels the challenge.
 */
class ChallengeActivity : Activity() {
    companion object {
        const val EXTRA_BODY = "body"
        const val BRIDGE_NAME = "EvreRenChallenge"
        /**
         * ChallengeService sets this before the screen starts. The first complete call decides the
         * answer, because later calls on a CompletableDeferred have no effect.
         */
        internal var result: CompletableDeferred<Boolean>? = null
    }

    inner class Bridge {
        @JavascriptInterface
        fun solved() {
            // Completing with true before finish means the onDestroy that follows cannot turn the
            // answer into false.
            result?.complete(true)
            runOnUiThread { finish() }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        // The extra is already base64, so loadData is told that encoding. A missing extra loads an
        // empty page.
        webView.loadData(intent.getStringExtra(EXTRA_BODY) ?: "", "text/html", "base64")
        setContentView(webView)
    }

    override fun onDestroy() {
        // Every close ends here, including back navigation and the finish that follows solved.
        result?.complete(false)
        super.onDestroy()
    }
}
