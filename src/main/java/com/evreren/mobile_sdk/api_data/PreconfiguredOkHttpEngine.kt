/*
 * Makes Ktor's OkHttp engine use the given client instead of building its own, which keeps that
 * client's settings.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.OkHttpClient

class PreconfiguredOkHttpEngine(private val client: OkHttpClient) : (OkHttpConfig) -> Unit {
    override fun invoke(config: OkHttpConfig) {
        config.apply {
            preconfigured = client
        }
    }
}
