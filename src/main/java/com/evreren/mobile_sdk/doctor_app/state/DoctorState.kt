package com.evreren.mobile_sdk.doctor_app.state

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
    open fun flags(): List<DoctorStateFlag> = listOf()

    open fun nextAction(): Int = 1

    open fun secondaryAction(): Int = 3
}

enum class DoctorStateFlag {
    REQUIRE_SUMMARY,
}

/**
 * The base of the states while a test runs: the SDK's start moves them on to StartupState
 */
abstract class ActiveState(title: String, message: String, primaryText: String) :
    DoctorState(title, message, primaryText)

class ResetState : DoctorState("Doctor", "Test how the SDK is integrated in your app.", "Start test") {
    override fun nextAction() = 2
}

class PrepareState : ActiveState("Preparing the test", "Waiting for the SDK to start.", "Hide")

/**
 * Where web view events count
 */
open class ReadyState(
    title: String = "Web view test",
    message: String = "Open your app's web views.",
) : DoctorState(title, message, "Hide")

class StartupState : ReadyState("SDK started", "The SDK has started. Navigate your app, then open its web views.")

/**
 * Waits until the summary is ready
 */
open class WaitingState(
    title: String = "Waiting",
    message: String = "Waiting for the test's summary.",
) : DoctorState(title, message, "Hide")

class LoadingState : WaitingState("Web view synced", "The web view has the SDK's cookies. Waiting for the test's summary.")

class InitState : DoctorState("Test finished", "The summary is ready: save it to see it.", "Hide")

class SummaryState : DoctorState("Summary", "The test's summary.", "Test again") {
    override fun flags() = listOf(DoctorStateFlag.REQUIRE_SUMMARY)

    override fun nextAction() = 2
}
