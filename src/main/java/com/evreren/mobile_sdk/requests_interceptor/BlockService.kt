/*
 * Answers each question from the session that PXSessionsManager holds at call time and passes the
 * work to SdkRequestHelper. Without a started session it adds no headers and never blocks or
 * retries.
 */
package com.evreren.mobile_sdk.requests_interceptor

import com.evreren.mobile_sdk.api_data.ConnectionStateHolder
import com.evreren.mobile_sdk.business_logic.SdkRequestHelper
import com.evreren.mobile_sdk.business_logic.ValidationType
import com.evreren.mobile_sdk.session.PXSessionsManager
import java.net.URL

/**
 * Answers the interceptor for the started session
 */
internal class BlockService(private val helper: SdkRequestHelper = SdkRequestHelper()) : BlockApi {

    override suspend fun requestHeaders(url: URL): Map<String, String> {
        val session = PXSessionsManager.session ?: return mapOf()
        // The latest detection may be null. buildParams also gets the collector connection state
        // and the session id.
        val detection = PXSessionsManager.detectionCollector?.getLatestDetection()
        return helper.buildParams(session, null, detection, ConnectionStateHolder.state, PXSessionsManager.sessionId)
    }

    /**
     * The helper does all the parsing; the url is not used.
     */
    override suspend fun blockResponse(url: URL, data: String) = helper.parseResponse(data)

    /**
     * The source says which path the request came by and is passed to the domain check unchanged.
     */
    override suspend fun shouldBlock(url: URL, source: ValidationType) =
        PXSessionsManager.session?.let { helper.shouldInterceptUrl(url, it, source) } ?: false

    override suspend fun shouldRetry(url: URL, data: String) =
        PXSessionsManager.session?.let { helper.shouldRetryRequest(it, data) } ?: false
}
