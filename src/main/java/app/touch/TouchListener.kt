/*
 * Callbacks for the first touch, a full capacity and idleness, each given the tracker concerned.
 */
package app.touch

/**
 * Set by the app on [TouchTracker.listener]; each call runs on the main thread.
 */
interface TouchListener {
    fun onFirstTouch(touchTracker: TouchTracker)
    fun onCapacityFull(touchTracker: TouchTracker)
    fun onIdle(touchTracker: TouchTracker)
}
