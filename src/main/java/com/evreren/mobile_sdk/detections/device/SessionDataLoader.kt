/*
 * Replaces the caller's referenced list with the touch points that TouchTracker loads for the
 * session's app id.
 */
package com.evreren.mobile_sdk.detections.device

import app.touch.TouchPoint
import app.touch.TouchTracker
import com.evreren.mobile_sdk.session.Session
import kotlin.jvm.internal.Ref

class SessionDataLoader(private val listRef: Ref.ObjectRef<ArrayList<TouchPoint>>, private val session: Session) {

    suspend fun load() {
        listRef.element = TouchTracker.instance.loadTouches(session.appId)
    }

}
