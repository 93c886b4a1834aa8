/*
 * Timer task that, when fired, moves the tracker into the idle-without-touch state.
 */
package app.touch

import java.util.TimerTask
import kotlinx.coroutines.runBlocking

class IdleCheckTask : TimerTask() {
    override fun run() {
        runBlocking {
            TouchTracker.instance.setState(CollectorState.IDLE_WITHOUT_TOUCH)
        }
    }
}
