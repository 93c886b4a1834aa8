/*
 * Shows a block page and waits for the user's answer, and marks an intercepted request as
 * reported.
 */
package com.evreren.mobile_sdk.requests_interceptor

import com.evreren.mobile_sdk.block.BlockResponse
import java.net.URL

interface ChallengeApi {
    /**
     * Shows the block page; true when the user solved the challenge, false when it was cancelled
     */
    suspend fun handleChallenge(url: URL, block: BlockResponse): Boolean?
    suspend fun reportRequest(url: URL)
}
