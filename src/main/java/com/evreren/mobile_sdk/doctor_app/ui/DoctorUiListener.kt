/*
 * PXDoctorActivity forwards its two main buttons to the one listener set by register.
 */
package com.evreren.mobile_sdk.doctor_app.ui

/**
 * Called by the Doctor's primary and secondary buttons
 */
interface DoctorUiListener {
    fun onPrimaryAction()

    fun onSecondaryAction()
}
