/*
 * Creates an empty motion buffer in SensorCollector.touchBuffers for each app id; existing buffers
 * and duplicate ids are left untouched.
 */
package com.evreren.mobile_sdk.detections.device

class SensorBufferInitializer(private val appIds: ArrayList<String>) {
    fun initialize() =
        appIds.forEach {
            synchronized(SensorCollector.touchBuffers) {
                if(!SensorCollector.touchBuffers.keys.contains(it)) {
                    SensorCollector.touchBuffers[it] = arrayListOf()
                }
            }
        }
}
