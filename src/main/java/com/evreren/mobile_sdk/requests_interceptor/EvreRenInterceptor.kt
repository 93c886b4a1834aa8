/*
 * Requests for which shouldBlock is false pass straight through. The rest are reported and sent,
 * and then handed with their answer to proceedOrBlock; when its result is not null, it replaces
 * that answer.
 */
package com.evreren.mobile_sdk.requests_interceptor

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Add it to the app's OkHttpClient: requests to the protected domains get the SDK's headers, and
 * a blocked answer shows the challenge and comes back as a px_error JSON body.
 */
class EvreRenInterceptor : Interceptor {
    /**
     * runBlocking turns OkHttp's blocking call into the suspend helpers, so the calling thread
     * waits, including while a challenge screen is open.
     */
    override fun intercept(chain: Interceptor.Chain): Response = runBlocking {
        val request = chain.request()
        if (!RequestInterceptor.shouldBlock(chain)) return@runBlocking chain.proceed(request)
        RequestInterceptor.reportRequest(request)
        val (response, data) = RequestInterceptor.interceptRequest(request, chain)
        RequestInterceptor.proceedOrBlock(request, data, chain, response) ?: response
    }
}
