/*
 * Holds process-wide SDK state that other code reads directly. start replaces the application, id,
 * start time and detection collector together, then returns the new session, which stays until the
 * next start.
 */
package com.evreren.mobile_sdk.session

import android.app.Application
import com.evreren.mobile_sdk.detections.DetectionCollector
import com.evreren.mobile_sdk.main.PXPolicy
import java.util.Date
import java.util.UUID

/**
 * The current session of the process
 */
object PXSessionsManager {
    var application: Application? = null
    /**
     * A random id is set when the object loads, so the id has a value even before start.
     */
    var sessionId: String = UUID.randomUUID().toString()
    var startDate: Date = Date()
    var session: Session? = null
    internal var detectionCollector: DetectionCollector? = null

    fun start(application: Application, appId: String, policy: PXPolicy): Session {
        this.application = application
        sessionId = UUID.randomUUID().toString()
        startDate = Date()
        detectionCollector = DetectionCollector(application)
        return Session(appId, policy).also { session = it }
    }
}
