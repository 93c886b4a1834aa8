/*
 * Clears all stored touches, rearms the idle timer, enters waiting state, marks status running.
 */
package app.touch

class StartCollectingCoroutine() {
    suspend fun start() {
        TouchTracker.instance.resetTouches()
        TouchTracker.instance.restartTimer()
        TouchTracker.instance.setState(CollectorState.WAITING_FOR_TOUCHES)
        TouchTracker.instance.store.sdkStatus = SdkStatus.RUNNING
    }
}
