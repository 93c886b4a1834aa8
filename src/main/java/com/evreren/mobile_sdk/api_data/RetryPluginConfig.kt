/*
 * Sets up retrying: near-unlimited retries on exceptions other than SSLPeerUnverifiedException,
 * CONNECTION_ERROR marked before each retry, and one second between attempts.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.client.plugins.HttpRequestRetry

object RetryPluginConfig : (HttpRequestRetry.Configuration) -> Unit {
    override fun invoke(configuration: HttpRequestRetry.Configuration) {
        with(configuration) {
            retryOnException(maxRetries = Integer.MAX_VALUE)
            // Called after retryOnException, this replaces that call's exception condition but
            // keeps its retry limit, so the order of these two calls matters.
            retryOnExceptionIf(block = RetryUnlessSslUnverified)
            modifyRequest(MarkConnectionError)
            delayMillis(block = ConstantRetryDelay)
        }
    }
}
