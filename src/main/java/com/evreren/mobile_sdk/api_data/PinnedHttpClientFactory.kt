/*
 * Builds a Ktor client whose OkHttp engine pins certificates for the collector host's subdomains
 * and retries through HttpClientConfigurer.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

class PinnedHttpClientFactory {
    fun createClient(): HttpClient {
        // The wildcard matches exactly one subdomain level. A server chain without the pinned
        // SHA-256 key fails with SSLPeerUnverifiedException.
        val certificatePinner = CertificatePinner.Builder()
            .add("*.sdk-collector.example", "sha256/V5L96iSCz0XLFgvKi7YVo6M4SIkOP9zSkDjZ0EoU6b8=")
            .build()

        val pinnedClient = OkHttpClient.Builder()
            .certificatePinner(certificatePinner)
            .build()

        return HttpClient(OkHttp, HttpClientConfigurer(pinnedClient))

    }
}
