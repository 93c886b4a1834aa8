/*
 * Moves an app's buffered motion samples into the given list and resets its buffer; unknown app
 * ids leave both unchanged.
 */
package com.evreren.mobile_sdk.detections.device

class TouchDataDrain(private val appId: String, val buffer: ArrayList<TouchData>) {
    fun drain() {
        synchronized(SensorCollector.touchBuffers) {
            val curList = SensorCollector.touchBuffers[appId] ?: return
            buffer.addAll(curList)
            SensorCollector.touchBuffers[appId] = arrayListOf()
        }
    }
}
