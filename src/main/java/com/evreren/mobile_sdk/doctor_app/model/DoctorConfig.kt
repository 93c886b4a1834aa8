/*
 * Holds the Doctor's test settings and current state, starting at ResetState. startOnLaunchOK
 * mirrors onCreate, and vidOK is read from the session every time, so it stays false until the
 * session's data holds a vid.
 */
package com.evreren.mobile_sdk.doctor_app.model

import com.evreren.mobile_sdk.doctor_app.state.DoctorState
import com.evreren.mobile_sdk.doctor_app.state.ResetState
import com.evreren.mobile_sdk.session.PXSessionsManager

class DoctorConfig(var appId: String) {
    companion object {
        /**
         * A test begins with the SDK's default configuration
         */
        const val DEFAULT = true
    }

    /**
     * Whether the controller was created from an onCreate call chain
     */
    var onCreate = false

    var ready = false

    var ignoreForcedEnablement = false

    var state: DoctorState = ResetState()

    val startOnLaunchOK: Boolean
        get() = onCreate

    val vidOK: Boolean
        get() = PXSessionsManager.session?.sessionData?.vid != null

    fun bindAppId(appId: String) {
        this.appId = appId
    }

    fun currentState(): DoctorState = state
}
