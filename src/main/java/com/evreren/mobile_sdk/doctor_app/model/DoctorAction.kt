/*
 * One step of a Doctor batch; each public constructor fixes the type, so a state implies
 * APPLY_STATE, a popup SHOW_POPUP, and a bare type leaves state and popup null.
 */
package com.evreren.mobile_sdk.doctor_app.model

import com.evreren.mobile_sdk.doctor_app.DoctorActionType
import com.evreren.mobile_sdk.doctor_app.state.DoctorState
import com.evreren.mobile_sdk.doctor_app.ui.PopupType

class DoctorAction private constructor(val type: DoctorActionType, val state: DoctorState?, val popup: PopupType?) {
    constructor(type: DoctorActionType) : this(type, null, null)

    constructor(state: DoctorState) : this(DoctorActionType.APPLY_STATE, state, null)

    constructor(popup: PopupType) : this(DoctorActionType.SHOW_POPUP, null, popup)
}
