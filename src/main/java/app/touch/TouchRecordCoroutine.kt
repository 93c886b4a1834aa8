/*
 * Appends one motion event's position to each registered app id's touch list under the tracker's
 * mutex, skipping ids whose last point is the same, trimming each list to ten and restarting the
 * idle timer per append. The chosen state is set after the lock is released.
 */
package app.touch

import android.view.MotionEvent
import com.evreren.mobile_sdk.session.PXSessionsManager
import java.util.Date
import kotlinx.coroutines.sync.withLock

/**
 * Records a touch event for every registered app id
 */
class TouchRecordCoroutine(private val event: MotionEvent) {
    suspend fun start() {
        var nextState: CollectorState? = null

        TouchTracker.instance.mutex.withLock {
            for (appId in TouchTracker.instance.store.touchesByAppId.keys) {
                var touches: ArrayList<TouchPoint> = TouchTracker.instance.store.touchesByAppId[appId]!!
                val lastTouch = touches.lastOrNull()
                // prevent duplication of consecutive touches
                if (lastTouch == null || lastTouch.x != event.x.toInt() ||lastTouch.y != event.y.toInt()) {
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    // Milliseconds since the session start date, narrowed to Int.
                    val elapsed = (Date().time - PXSessionsManager.startDate.time).toInt()
                    val touch = TouchPoint(x, y, elapsed)
                    touches.add(touch)
                    // keep only the last 10 touches
                    val deleteCount = maxOf(touches.size - 10, 0)
                    // With 11 entries, deleteCount is 1 and only the oldest entry is removed from
                    // the front.
                    if (deleteCount > 0) {
                        for (deleteIndex in 1..deleteCount) {
                            touches.removeFirst()
                        }
                    }
                    TouchTracker.instance.store.touchesByAppId[appId] = touches
                    TouchTracker.instance.restartTimer()
                    // The last app id checked decides nextState; a list held at 10 by trimming
                    // requests CAPACITY_IS_FULL again, which setState ignores.
                    if (touches.size == 1) {
                        nextState = CollectorState.RECEIVED_FIRST_TOUCH
                    }
                    if (touches.size == 10) {
                        nextState = CollectorState.CAPACITY_IS_FULL
                    }
                }
            }
        }
        if (nextState != null) {
            TouchTracker.instance.setState(nextState)
        }
    }
}
