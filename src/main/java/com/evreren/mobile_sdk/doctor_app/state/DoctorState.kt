/*
 * The Doctor's screens as states that differ only in text, button codes, flags and an optional
 * navigation batch. By default the primary button shows or hides the Doctor and the secondary one
 * quits; ResetState and SummaryState start a test instead.
 */
package com.evreren.mobile_sdk.doctor_app.state

import com.evreren.mobile_sdk.doctor_app.DoctorActionType
import com.evreren.mobile_sdk.doctor_app.model.DoctorAction
import com.evreren.mobile_sdk.doctor_app.ui.PopupType

/**
 * A screen of the Doctor: its text and the action codes of its two buttons, as
 * DoctorController.performAction reads them (0 none, 1 show or hide the Doctor, 2 start the test,
 * 3 hide the Doctor and quit the app)
 */
abstract class DoctorState(
    val title: String,
    val message: String,
    val primaryText: String,
    val secondaryText: String = "Quit",
) {
    /**
     * REQUIRE_SUMMARY, the only flag, is set by SummaryState alone.
     */
    open fun flags(): List<DoctorStateFlag> = listOf()

    open fun nextAction(): Int = 1

    open fun secondaryAction(): Int = 3

    /**
     * Where the test asks the user to navigate, the batch that the primary button runs instead of
     * its code
     */
    open fun navigation(): ArrayList<DoctorAction>? = null
}

enum class DoctorStateFlag {
    REQUIRE_SUMMARY,
}

/**
 * The base of the states while a test runs: the SDK's start moves them on to StartupState
 */
abstract class ActiveState(title: String, message: String, primaryText: String) :
    DoctorState(title, message, primaryText)

/**
 * Code 2 makes the primary button start a test; the secondary keeps the quit code 3.
 */
class ResetState : DoctorState("Doctor", "Test how the SDK is integrated in your app.", "Start test") {
    override fun nextAction() = 2
}

class PrepareState : ActiveState("Preparing the test", "Waiting for the SDK to start.", "Hide")

/**
 * Where web view events count
 */
class ReadyState : DoctorState("Web view test", "Open your app's web views.", "Hide")

class StartupState : DoctorState("SDK started", "The SDK has started: next, navigate your app's screens and web views.", "Navigate") {
    /**
     * Each popup pauses the batch until the user dismisses it, so ReadyState applies only after
     * both popups, and the Doctor hides last.
     */
    override fun navigation() = arrayListOf(
        DoctorAction(DoctorActionType.SET_CONFIG_DEFAULT),
        DoctorAction(DoctorActionType.INIT_WEB_VIEW_SUMMARY),
        DoctorAction(PopupType.PAGE_VIEW_POPUP),
        DoctorAction(PopupType.WEB_VIEW_POPUP),
        DoctorAction(ReadyState()),
        DoctorAction(DoctorActionType.HIDE_DOCTOR),
    )
}

/**
 * Waits until the summary is ready
 */
open class WaitingState(
    title: String = "Waiting",
    message: String = "Waiting for the test's summary.",
) : DoctorState(title, message, "Hide")

/**
 * It subclasses WaitingState, so a check for WaitingState also matches it.
 */
class LoadingState : WaitingState("Web view synced", "The web view has the SDK's cookies. Waiting for the test's summary.")

class InitState : DoctorState("Test finished", "The summary is ready: save it to see it.", "Hide")

/**
 * Its primary button also starts a new test, and PXDoctorActivity prints the summary's JSON for
 * this state type.
 */
class SummaryState : DoctorState("Summary", "The test's summary.", "Test again") {
    override fun flags() = listOf(DoctorStateFlag.REQUIRE_SUMMARY)

    override fun nextAction() = 2
}
