/*
 * Ktor's retry plugin runs this before each retried request is sent. It records CONNECTION_ERROR,
 * which ConnectionStateHolder ignores while PINNING_ERROR is set.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.request.HttpRequestBuilder

object MarkConnectionError : (HttpRequestRetry.ModifyRequestContext, HttpRequestBuilder) -> Unit {
    override fun invoke(context: HttpRequestRetry.ModifyRequestContext, request: HttpRequestBuilder) {
        ConnectionStateHolder.setState(CollectorState.CONNECTION_ERROR)
    }
}
