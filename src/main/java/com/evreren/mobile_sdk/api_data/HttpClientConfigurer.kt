/*
 * Configures a Ktor client to run on a supplied OkHttpClient and to retry failed requests as
 * RetryPluginConfig sets out.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.HttpRequestRetry
import okhttp3.OkHttpClient

class HttpClientConfigurer(private val client: OkHttpClient) : (HttpClientConfig<OkHttpConfig>) -> Unit {
    override fun invoke(config: HttpClientConfig<OkHttpConfig>) {
        with(config) {
            install(HttpRequestRetry, RetryPluginConfig)
            // The engine reuses the supplied OkHttpClient, so that client's certificate pinner
            // applies to every request.
            engine(PreconfiguredOkHttpEngine(client))
        }
    }
}
