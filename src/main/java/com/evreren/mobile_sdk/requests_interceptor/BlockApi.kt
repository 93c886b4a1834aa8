/*
 * States what the interceptor asks about a request: which headers to add, whether to block or
 * retry it, and how to read a block answer.
 */
package com.evreren.mobile_sdk.requests_interceptor

import com.evreren.mobile_sdk.block.BlockResponse
import com.evreren.mobile_sdk.business_logic.ValidationType
import java.net.URL

interface BlockApi {
    suspend fun requestHeaders(url: URL): Map<String, String>
    suspend fun blockResponse(url: URL, data: String): BlockResponse?
    suspend fun shouldBlock(url: URL, source: ValidationType): Boolean
    suspend fun shouldRetry(url: URL, data: String): Boolean
}
