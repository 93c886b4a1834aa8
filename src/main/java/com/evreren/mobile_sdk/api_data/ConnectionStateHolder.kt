/*
 * Holds one process-wide CollectorState and changes it under a lock. setState ignores UNKNOWN, and
 * it does not let CONNECTION_ERROR replace an existing PINNING_ERROR.
 */
package com.evreren.mobile_sdk.api_data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.locks.ReentrantLock

object ConnectionStateHolder {
    val lock = ReentrantLock()
    var state: CollectorState = CollectorState.UNKNOWN
        private set

    fun setState(newState: CollectorState) {
        lock.lock()

        // MarkConnectionError reports CONNECTION_ERROR before every retry, so this check keeps the
        // more specific pinning failure visible after later retries.
        val isPinningError = (state == CollectorState.PINNING_ERROR && newState == CollectorState.CONNECTION_ERROR)

        if (newState != CollectorState.UNKNOWN && !isPinningError) {
            state = newState
            Handler(Looper.getMainLooper()).post {
            }
        }

        lock.unlock()
    }

}
