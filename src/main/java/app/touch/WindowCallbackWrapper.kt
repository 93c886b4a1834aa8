/*
 * Hooks touch recording into a window's event dispatch, passing every other call on through Kotlin
 * interface delegation.
 */
package app.touch

import android.view.MotionEvent
import android.view.Window
import kotlinx.coroutines.runBlocking

/**
 * Hands every call to the wrapped callback and records each touch event before it is dispatched
 */
class WindowCallbackWrapper(private val callback: Window.Callback) : Window.Callback by callback {
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // runBlocking holds dispatch until the recording finishes; a null event is not recorded
        // but is still passed on.
        event?.let { runBlocking { TouchRecordCoroutine(it).start() } }
        return callback.dispatchTouchEvent(event)
    }
}
