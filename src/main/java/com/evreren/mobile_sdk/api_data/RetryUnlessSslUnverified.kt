/*
 * Lets the retry plugin retry any exception except SSLPeerUnverifiedException. OkHttp throws that
 * when a pin does not match, so a pinning failure ends the request instead of retrying.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.request.HttpRequestBuilder
import javax.net.ssl.SSLPeerUnverifiedException

object RetryUnlessSslUnverified : (HttpRequestRetry.ShouldRetryContext, HttpRequestBuilder, Throwable) -> Boolean {
    override fun invoke(context: HttpRequestRetry.ShouldRetryContext, request: HttpRequestBuilder, cause: Throwable): Boolean {
        return cause !is SSLPeerUnverifiedException
    }
}
