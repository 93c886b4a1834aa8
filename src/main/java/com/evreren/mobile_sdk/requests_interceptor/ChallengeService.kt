/*
 * Starts ChallengeActivity with the block body and suspends until the screen completes the shared
 * deferred. reportRequest only flags the Doctor's summary.
 */
package com.evreren.mobile_sdk.requests_interceptor

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.evreren.mobile_sdk.block.BlockResponse
import com.evreren.mobile_sdk.doctor_app.DoctorController
import java.net.URL
import kotlinx.coroutines.CompletableDeferred

/**
 * Shows a block page in [ChallengeActivity] and waits until it is solved or closed
 */
internal class ChallengeService(private val context: Context) : ChallengeApi {

    override suspend fun handleChallenge(url: URL, block: BlockResponse): Boolean {
        val result = CompletableDeferred<Boolean>()
        // This must be stored before the activity starts, because its bridge and onDestroy
        // complete whatever is set here.
        ChallengeActivity.result = result
        val intent = Intent(context, ChallengeActivity::class.java)
            .putExtra(ChallengeActivity.EXTRA_BODY, block.body)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The activity is started from the main thread, and the caller's coroutine then suspends
        // until the screen answers.
        Handler(Looper.getMainLooper()).post { context.startActivity(intent) }
        return result.await()
    }

    override suspend fun reportRequest(url: URL) {
        // Nothing happens when there is no Doctor controller or summary.
        DoctorController.instance?.summary?.nativeSummary?.outgoingURLsReported = true
    }
}
