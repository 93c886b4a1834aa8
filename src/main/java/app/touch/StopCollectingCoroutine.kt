/*
 * Cancels and drops the idle timer, ignoring cancel errors, then marks the status ready.
 */
package app.touch

class StopCollectingCoroutine() {
    suspend fun start() {
        try {
            TouchTracker.instance.timer?.cancel()
        }
        catch (err: java.lang.Exception) {

        }
        TouchTracker.instance.timer = null
        TouchTracker.instance.store.sdkStatus = SdkStatus.READY
    }
}
