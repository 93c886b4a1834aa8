/*
 * Drives the Doctor flow under Robolectric. The SDK is started with the doctor check on, each
 * screen the controller launches is built from its intent, and buttons and popups are clicked to
 * move the controller's state from reset through prepare, startup, ready and loading to summary. A
 * second test seeds local data with an older doctor version and checks that the stored summary is
 * dropped and the version rewritten.
 */
package com.evreren.mobile_sdk.doctor_app

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evreren.mobile_sdk.APP_ID
import com.evreren.mobile_sdk.EvreRen
import com.evreren.mobile_sdk.R
import com.evreren.mobile_sdk.TestCollector
import com.evreren.mobile_sdk.doctor_app.state.LoadingState
import com.evreren.mobile_sdk.doctor_app.state.PrepareState
import com.evreren.mobile_sdk.doctor_app.state.ReadyState
import com.evreren.mobile_sdk.doctor_app.state.ResetState
import com.evreren.mobile_sdk.doctor_app.state.StartupState
import com.evreren.mobile_sdk.doctor_app.state.SummaryState
import com.evreren.mobile_sdk.doctor_app.ui.PXDoctorActivity
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.main.PXPolicy
import com.evreren.mobile_sdk.startSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DoctorTest {
    /**
     * Fake collector whose URL every start passes in PXPolicy, so the SDK's requests go to it.
     */
    private val collector = TestCollector()

    /**
     * Joining the thread that start returns makes the controller exist before it is read; the !!
     * throws if the start made no DoctorController.
     */
    private fun startWithDoctor(): DoctorController {
        startSdk(PXPolicy(doctorCheckEnabled = true, collectorUrl = collector.url)).join()
        return DoctorController.instance!!
    }

    /**
     * Creates the Doctor's screen that the controller started
     */
    private fun createStartedDoctor(): PXDoctorActivity {
        // Idling the main looper runs posted launches, and nextStartedActivity takes the next
        // recorded intent. Each call therefore uses up one launch, and it throws when there was
        // none.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PXDoctorActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PXDoctorActivity::class.java, intent).setup().get()
    }

    private fun PXDoctorActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun theDoctorStepsThroughTheTestToASavedSummaryThatLoadsBack() {
        val controller = startWithDoctor()
        shadowOf(Looper.getMainLooper()).idle()
        // The controller stays busy from the launch until the launched activity is created.
        assertTrue(controller.busy)
        var doctor = createStartedDoctor()
        assertFalse(controller.busy)
        assertEquals(ResetState().title, doctor.findViewById<TextView>(R.id.doctor_title_text_view).text)

        // Starting the test syncs the session, which moves it on to the SDK's start.
        doctor.click(R.id.doctor_primary_button)
        // The click only reaches PrepareState; building the screen it launched is what moves the
        // state to StartupState, before any native summary exists.
        assertTrue(controller.config.currentState() is PrepareState)
        doctor = createStartedDoctor()
        assertTrue(controller.config.currentState() is StartupState)
        assertTrue(controller.summary.nativeSummary == null)

        // Each popup holds the batch until it is tapped; the batch then hides and destroys the Doctor.
        doctor.click(R.id.doctor_primary_button)
        val popup = doctor.findViewById<View>(R.id.doctor_popup_view)
        assertEquals(View.VISIBLE, popup.visibility)
        assertEquals("Native framework test", doctor.findViewById<TextView>(R.id.doctor_popup_title_text_view).text)
        assertTrue(controller.config.currentState() is StartupState)
        // Two taps release the batch. The first shows the web view popup and keeps StartupState;
        // the second reaches ReadyState with a native summary and finishes the activity.
        popup.performClick()
        assertEquals("Web view framework test", doctor.findViewById<TextView>(R.id.doctor_popup_title_text_view).text)
        assertTrue(controller.config.currentState() is StartupState)
        popup.performClick()
        assertTrue(controller.config.currentState() is ReadyState)
        assertTrue(controller.summary.nativeSummary!!.vidOK)
        assertTrue(doctor.isFinishing)
        assertNull(PXDoctorActivity.activity)

        // A valid URL here makes the controller launch the screen again, now in LoadingState with
        // a synced web view summary.
        EvreRen.setWebViewCookies("https://www.example.com/")
        doctor = createStartedDoctor()
        assertTrue(controller.config.currentState() is LoadingState)
        assertTrue(controller.summary.webViewSummary!!.webViewSynced)

        // The summary screen waits for the summary.
        doctor.click(R.id.doctor_save_button)
        assertTrue(controller.config.currentState() is LoadingState)
        // Save does nothing until the finished summary exists. scheduleFinishSummary posts it to
        // the main looper, so the idle is needed before the second save reaches SummaryState.
        controller.scheduleFinishSummary()
        shadowOf(Looper.getMainLooper()).idle()
        doctor.click(R.id.doctor_save_button)
        assertTrue(controller.config.currentState() is SummaryState)

        val saved = controller.summary
        // Reset then load must restore a summary equal to the saved one, with its date set.
        doctor.click(R.id.doctor_reset_button)
        doctor.click(R.id.doctor_load_button)
        assertEquals(saved, controller.summary)
        assertTrue(controller.summary.date != null)
    }

    @Test
    fun aStoredSummaryOfAnotherVersionIsDropped() {
        // The stored version differs from the current one, which the test expects to be 2.0.
        // Loading therefore gives null, and 2.0 is stored in its place.
        LocalDataStore.put("1.0", LocalDataKey.DOCTOR_VERSION, APP_ID)
        LocalDataStore.put("{\"uuid\":\"old\"}", LocalDataKey.PREVIOUS_DOCTOR_SUMMARY, APP_ID)
        val controller = startWithDoctor()
        assertNull(controller.loadPreviousSummary())
        assertEquals("2.0", LocalDataStore.get(LocalDataKey.DOCTOR_VERSION, APP_ID))
    }
}
