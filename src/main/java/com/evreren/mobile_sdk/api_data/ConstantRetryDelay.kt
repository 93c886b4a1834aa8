/*
 * Gives the retry plugin a fixed 1000 ms wait before every retry, whatever the context or retry
 * number.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.client.plugins.HttpRequestRetry

object ConstantRetryDelay : (HttpRequestRetry.DelayContext, Int) -> Long {
    override fun invoke(context: HttpRequestRetry.DelayContext, retry: Int): Long {
        return 1000
    }
}
