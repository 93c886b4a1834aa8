/*
 * Singleton that owns the per-app-id touch store, the idle timer and the collector state, and is
 * the shared target of the collecting coroutines. Touch lists are read and written under one
 * mutex; state changes go through setState, which posts listener callbacks to the main looper.
 * Registering it as activity lifecycle callbacks wraps each started activity's window callback in
 * WindowCallbackWrapper.
 */
package app.touch

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * This class manages and stores the collected touches
 */
class TouchTracker private constructor(): Application.ActivityLifecycleCallbacks {

    /**
     * Timer for detecting idle, applied on each touch
     */
    var timer: Timer? = null

    /**
     * The dispatcher used for reading the touches off the calling thread
     */
    private val dispatcher =  Dispatchers.Default

    /**
     * Mutex to lock the critical section
     */
    val mutex = Mutex()

    /**
     * The store for touches data
     */
    var store: TouchStore = TouchStore()

    /**
     * A listener reference to be used for callbacks
     */
    var listener: TouchListener? = null

    /**
     * Created eagerly with the class, so every coroutine and timer task shares one store, mutex
     * and timer.
     */
    companion object {
        /**
         * Implements the singleton pattern
         */
        val instance: TouchTracker = TouchTracker()
    }

    /**
     * Replaces any running timer with a new one whose IdleCheckTask first fires 30 seconds later,
     * so each call pushes idle detection back by a full period; if creation or scheduling throws,
     * timer is left null.
     */
    fun restartTimer() {
        try {
            timer?.cancel()
        }
        catch (e: Exception) {}
        timer = null
        try {
            timer = Timer()
            // idle check every 30 seconds
            timer!!.scheduleAtFixedRate(IdleCheckTask(), 30000L, 30000L)
        }
        catch (e: Exception) {
            timer = null
        }
    }

    /**
     * Replaces every registered app id's list with an empty one; the keys themselves stay
     * registered.
     */
    suspend fun resetTouches() {
        mutex.withLock {
            for (appId in store.touchesByAppId.keys) {
                store.touchesByAppId[appId] = ArrayList()
            }
        }
    }

    /**
     * Returns without change when nextState equals the current state. store.state is only updated
     * when the transition is allowed, so a blocked transition leaves the old state in place.
     */
    fun setState(nextState: CollectorState) {
        val prevState: CollectorState = store.state
        var shouldNotify = false

        if (prevState != nextState) {
            if (nextState == CollectorState.WAITING_FOR_TOUCHES) {
                shouldNotify = true
            } else {
                // a full or idle state is only left by waiting for touches again
                shouldNotify = when (prevState) {
                    CollectorState.WAITING_FOR_TOUCHES -> {
                        true
                    }

                    CollectorState.RECEIVED_FIRST_TOUCH -> {
                        when (nextState) {
                            CollectorState.WAITING_FOR_TOUCHES -> true
                            CollectorState.RECEIVED_FIRST_TOUCH -> false
                            CollectorState.CAPACITY_IS_FULL, CollectorState.IDLE_WITHOUT_TOUCH -> true
                        }
                    }

                    // Example: IDLE_WITHOUT_TOUCH to RECEIVED_FIRST_TOUCH is dropped, while
                    // RECEIVED_FIRST_TOUCH to IDLE_WITHOUT_TOUCH posts onIdle.
                    CollectorState.CAPACITY_IS_FULL, CollectorState.IDLE_WITHOUT_TOUCH -> {
                        false
                    }
                }
            }
            if (shouldNotify) {
                // Callbacks are queued to the main looper rather than run here;
                // WAITING_FOR_TOUCHES updates state without any callback.
                when (nextState) {
                    CollectorState.RECEIVED_FIRST_TOUCH -> {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { notifyFirstTouch(this) }
                    }
                    CollectorState.CAPACITY_IS_FULL -> {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { notifyCapacityFull(this) }
                    }
                    CollectorState.IDLE_WITHOUT_TOUCH -> {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { notifyIdle(this) }
                    }
                    else -> {
                    }
                }
                store.state = nextState
            }
        }
    }

    private fun notifyFirstTouch(touchTracker: TouchTracker) {
        listener?.onFirstTouch(touchTracker)
    }

    private fun notifyCapacityFull(touchTracker: TouchTracker) {
        listener?.onCapacityFull(touchTracker)
    }

    private fun notifyIdle(touchTracker: TouchTracker) {
        listener?.onIdle(touchTracker)
    }

    /**
     * Hands over and clears the touches for one app id on the Default dispatcher, so the caller
     * gets a private copy and later touches start a fresh list; an unregistered id returns an
     * empty list and is not added.
     */
    suspend fun loadTouches(appId: String): ArrayList<TouchPoint> {
        val touchesCopy = ArrayList<TouchPoint>()
        withContext(dispatcher) {
            mutex.withLock {
                store.touchesByAppId[appId]?.let {
                    touchesCopy.addAll(it)
                    store.touchesByAppId[appId] = ArrayList()
                }
            }
        }
        return touchesCopy
    }

    /**
     * Registers the lifecycle callbacks used to detect touches across activities
     */
    fun registerLifecycle(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * react to activity lifecycle calls
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /**
     * Each start wraps whatever callback the window currently holds and installs the wrapper in
     * its place.
     */
    override fun onActivityStarted(activity: Activity) {
        val window: Window = activity.window
        val originalCallback: Window.Callback = window.callback
        val wrappedCallback = WindowCallbackWrapper(originalCallback)
        window.callback = wrappedCallback
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
