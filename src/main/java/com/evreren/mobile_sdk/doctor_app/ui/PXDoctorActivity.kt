/*
 * Draws the Doctor from companion fields shared across instances. onCreate wires the buttons to
 * the registered listener and to DoctorController.instance, draws the state, and then runs the
 * one-shot creation callback. updateState must run again after state changes, and activity points
 * to the live screen until finish clears it.
 */
package com.evreren.mobile_sdk.doctor_app.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evreren.mobile_sdk.R
import com.evreren.mobile_sdk.doctor_app.DoctorController
import com.evreren.mobile_sdk.doctor_app.state.DoctorState
import com.evreren.mobile_sdk.doctor_app.state.SummaryState

/**
 * The Doctor's screen: the current state's text, its two buttons, the summary's buttons and a
 * popup
 */
class PXDoctorActivity : Activity() {
    companion object {
        /**
         * Only one listener is kept; register replaces any earlier one.
         */
        private var listener: DoctorUiListener? = null

        var state: DoctorState? = null

        /**
         * The Doctor's screen while it is shown
         */
        var activity: PXDoctorActivity? = null

        /**
         * Called once, when the screen is created
         */
        var onCreatedCallback: (() -> Unit)? = null

        /**
         * Resumes the batch that showed the popup
         */
        var popupCallback: (() -> Unit)? = null

        fun register(listener: DoctorUiListener) {
            this.listener = listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.doctor_activity)
        // Set before the callback runs, so onCreatedCallback can reach this screen.
        activity = this

        // The !! fails at creation when a button is missing from the layout; taps do nothing while
        // no listener or controller is set.
        findViewById<Button>(R.id.doctor_primary_button)!!.setOnClickListener { listener?.onPrimaryAction() }
        findViewById<Button>(R.id.doctor_secondary_button)!!.setOnClickListener { listener?.onSecondaryAction() }
        findViewById<Button>(R.id.doctor_save_button)!!.setOnClickListener { DoctorController.instance?.requestSaveSummary() }
        findViewById<Button>(R.id.doctor_load_button)!!.setOnClickListener { DoctorController.instance?.requestLoadSummary() }
        findViewById<Button>(R.id.doctor_share_button)!!.setOnClickListener { DoctorController.instance?.shareSummary() }
        findViewById<Button>(R.id.doctor_reset_button)!!.setOnClickListener { DoctorController.instance?.resetSummary() }

        updateState()
        // Cleared before it runs, so a callback that sets a new one keeps it for the next
        // creation.
        val callback = onCreatedCallback
        onCreatedCallback = null
        callback?.invoke()
    }

    /**
     * Redraws the screen from [state]
     */
    fun updateState() {
        val state = state ?: return
        // The summary appears only for SummaryState, indented by two spaces under the message;
        // with no summary, only the message shows.
        val summary = DoctorController.instance?.summary?.takeIf { state is SummaryState }
        findViewById<TextView>(R.id.doctor_title_text_view)!!.text = state.title
        findViewById<TextView>(R.id.doctor_message_text_view)!!.text =
            summary?.let { "${state.message}\n${it.toJson().toString(2)}" } ?: state.message
        findViewById<Button>(R.id.doctor_primary_button)!!.apply {
            text = state.primaryText
            // Action code 0 hides a button; any other code shows it.
            visibility = if (state.nextAction() != 0) View.VISIBLE else View.GONE
        }
        findViewById<Button>(R.id.doctor_secondary_button)!!.apply {
            text = state.secondaryText
            visibility = if (state.secondaryAction() != 0) View.VISIBLE else View.GONE
        }
    }

    fun hideDoctor(animated: Boolean, completion: () -> Unit) {
        // The root view is hidden at once, and completion runs within the same call.
        findViewById<View>(R.id.doctor_root_view)!!.visibility = View.GONE
        completion()
    }

    /**
     * Shows or hides the popup; a tap on the shown popup calls onDismiss
     */
    fun showPopup(show: Boolean, onDismiss: () -> Unit) {
        findViewById<View>(R.id.doctor_popup_view)!!.apply {
            visibility = if (show) View.VISIBLE else View.GONE
            setOnClickListener { onDismiss() }
        }
    }

    override fun finish() {
        // Cleared only if it still points here, so finishing an old screen keeps a newer one.
        if (activity === this) activity = null
        super.finish()
    }
}
