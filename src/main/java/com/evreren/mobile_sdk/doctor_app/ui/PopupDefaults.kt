/*
 * Hides the Doctor's popup, then clears the stored callback before running it, so it runs at most
 * once.
 */
package com.evreren.mobile_sdk.doctor_app.ui

/**
 * Dismisses the Doctor's popup and resumes the batch that showed it
 */
class PopupDefaults {
    operator fun invoke() {
        PXDoctorActivity.activity?.showPopup(false) {}
        val callback = PXDoctorActivity.popupCallback
        PXDoctorActivity.popupCallback = null
        callback?.invoke()
    }
}
