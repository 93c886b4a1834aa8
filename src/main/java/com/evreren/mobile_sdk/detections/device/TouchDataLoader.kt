package com.evreren.mobile_sdk.detections.device

import com.evreren.mobile_sdk.session.Session
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * The result goes out through listRef, so the caller reads the drained list after load returns.
 */
class TouchDataLoader(private val listRef: Ref.ObjectRef<ArrayList<TouchData>>, private val session: Session) {

    fun load() {
        listRef.element = doLoad()
    }

    // Moves the buffered motion data of the session's app into a fresh list
    private fun doLoad(): ArrayList<TouchData> {
        val list = arrayListOf<TouchData>()
        // Drains on the same dispatcher as the sensor updates and blocks the caller until it
        // finishes.
        runBlocking(SensorCollector.dispatcher) { TouchDataDrain(session.appId, list).drain() }
        return list
    }

}
