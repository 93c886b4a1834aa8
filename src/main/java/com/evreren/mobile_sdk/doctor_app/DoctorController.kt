/*
 * Runs a guided in-app check flow. DoctorController keeps a DoctorSummary of check results and the
 * current DoctorState, held in DoctorConfig and mirrored into the static PXDoctorActivity. Work is
 * expressed as batches of DoctorAction that processActions runs one at a time. It re-enters itself
 * through a completion closure, so steps that wait on the UI (show, hide, popup) resume the batch
 * later. SDK callbacks such as onBotDefenderStart or onWebViewSynced record a result in the
 * summary and, when the current state allows it, post a new state plus SHOW_DOCTOR to the main
 * thread. Summaries are saved to and loaded from LocalDataStore as JSON keyed by app id.
 */
package com.evreren.mobile_sdk.doctor_app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evreren.mobile_sdk.R
import com.evreren.mobile_sdk.doctor_app.model.DoctorAction
import com.evreren.mobile_sdk.doctor_app.model.DoctorConfig
import com.evreren.mobile_sdk.doctor_app.model.DoctorSummary
import com.evreren.mobile_sdk.doctor_app.model.NativeSummary
import com.evreren.mobile_sdk.doctor_app.model.WebViewSummary
import com.evreren.mobile_sdk.doctor_app.state.ActiveState
import com.evreren.mobile_sdk.doctor_app.state.DoctorState
import com.evreren.mobile_sdk.doctor_app.state.DoctorStateFlag
import com.evreren.mobile_sdk.doctor_app.state.InitState
import com.evreren.mobile_sdk.doctor_app.state.LoadingState
import com.evreren.mobile_sdk.doctor_app.state.PrepareState
import com.evreren.mobile_sdk.doctor_app.state.ReadyState
import com.evreren.mobile_sdk.doctor_app.state.ResetState
import com.evreren.mobile_sdk.doctor_app.state.StartupState
import com.evreren.mobile_sdk.doctor_app.state.SummaryState
import com.evreren.mobile_sdk.doctor_app.state.WaitingState
import com.evreren.mobile_sdk.doctor_app.ui.DoctorUiListener
import com.evreren.mobile_sdk.doctor_app.ui.PXDoctorActivity
import com.evreren.mobile_sdk.doctor_app.ui.PopupDefaults
import com.evreren.mobile_sdk.doctor_app.ui.PopupType
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.session.SessionSyncCoroutine
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.Date

/**
 * Constructing the controller registers it with PXDoctorActivity, resets the summary to ResetState
 * and starts loading assets; the doctor screen is shown once loading finishes.
 */
class DoctorController(appId: String, val context: Context) : DoctorUiListener {
    companion object {
        @JvmField
        var instance: DoctorController? = null
    }

    /**
     * Replaced as a whole by resetSummary and by LOAD_PREVIOUS_SUMMARY, so other code should read
     * it through the controller instead of keeping the old object.
     */
    var summary = DoctorSummary()

    var config: DoctorConfig

    var currentProduct: ProductType? = null

    val assetLoader = AssetLoader(context)

    /**
     * True from starting the activity until its onCreatedCallback fires, and during a hide; while
     * set, both UI buttons are ignored.
     */
    var busy = false

    init {
        // The config must exist before migrateSummaryVersion and resetSummary, which both read
        // config.appId and config fields.
        config = DoctorConfig(appId)
        config.bindAppId(appId)

        migrateSummaryVersion()

        PXDoctorActivity.register(this)

        this.resetSummary()
        // Runs after resetSummary, so the onCreate flag it computes overwrites the value that
        // resetSummary copied from config.
        this.detectOnCreateCaller()

        assetLoader.load { success ->
            if (!success) {
                println("[EvreRen] Failed to load the Doctor App's assets. Please follow the instructions in the integration guide: https://docs.example/docs/android-how-to-verify-the-integration-in-your-app-with-the-sdk-v3)")
                // KILL_APP ends the process, so on failure the post below does not get to show the
                // screen.
                dispatchAction(DoctorAction(DoctorActionType.KILL_APP))
            }

            Handler(Looper.getMainLooper()).post {
                this.showDoctorOnMainThread(null)
            }
        }
    }

    override fun onPrimaryAction() {
        if (busy) return
        // Navigation actions from the state take priority; when present they run as a batch and
        // nextAction is not consulted.
        config.currentState().navigation()?.let { return processActions(it) }

        val action = config.currentState().nextAction()
        // A code of 0 means the state offers no action for this button.
        if (action != 0) performAction(action)
    }

    override fun onSecondaryAction() {
        if (busy) return

        val action = config.currentState().secondaryAction()
        if (action != 0) performAction(action)
    }

    fun showDoctorOnMainThread(completion: (() -> Unit)?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showDoctorActivity(completion)
        }
        else {
            Handler(Looper.getMainLooper()).post {
                showDoctorActivity(completion)
            }
        }
    }

    fun refreshDoctorOnMainThread(completion: (() -> Unit)?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshDoctorActivity(completion)
        }
        else {
            Handler(Looper.getMainLooper()).post {
                refreshDoctorActivity(completion)
            }
        }
    }

    fun showDoctorActivity(completion: (() -> Unit)?) {
        // The callback, not this method, clears busy and resumes the caller's batch, so a
        // SHOW_DOCTOR step only completes once the activity reports it was created.
        PXDoctorActivity.onCreatedCallback = {
            busy = false
            completion?.invoke()
        }

        val activityIntent = Intent(context, PXDoctorActivity::class.java)
        // NEW_TASK is needed because context may not be an Activity, for example the application
        // context.
        activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(activityIntent)

        busy = true
    }

    fun refreshDoctorActivity(completion: (() -> Unit)?) {
        // With no live activity there is nothing to hide, so the completion runs at once and the
        // batch continues.
        PXDoctorActivity.activity?.apply {
            busy = true
            hideDoctor(false) {
                busy = false
                completion?.invoke()
            }
        } ?: run { completion?.invoke() }
    }

    fun shareSummary() {
        // Runs first, so config.ignoreForcedEnablement is set even when no activity is available
        // to share from.
        dispatchAction(DoctorAction(DoctorActionType.SET_EXPORTED_FOR_CURRENT_SUMMARY))

        PXDoctorActivity.activity?.apply {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, summary.toJson().toString())
                type = "text/plain"

            }
            startActivity(Intent.createChooser(sendIntent, null))
        }
    }

    fun requestLoadSummary() {
        // The second action carries SummaryState; it is applied after the loaded summary has
        // replaced the current one.
        processActions(arrayListOf(
            DoctorAction(DoctorActionType.LOAD_PREVIOUS_SUMMARY),
            DoctorAction(SummaryState())
        ))
    }

    fun requestSaveSummary() {
        processActions(arrayListOf(
            DoctorAction(DoctorActionType.SAVE_CURRENT_SUMMARY),
            DoctorAction(SummaryState())
        ))
    }

    fun resetSummary() {
        // The new summary takes onCreate and ready from config, so those two facts survive every
        // reset while check results, product and ignoreForcedEnablement are cleared.
        summary = DoctorSummary()
        summary.onCreate = config.onCreate
        summary.ready = config.ready

        config.ignoreForcedEnablement = false
        setProductType(null)
        // applyState may refuse ResetState if it carries REQUIRE_SUMMARY and the summary is not
        // ready; the other resets above still take effect.
        applyState(ResetState())
    }

    fun loadPreviousSummary(): DoctorSummary? {
        var summary: DoctorSummary? = null

        val summaryJson = LocalDataStore.get(LocalDataKey.PREVIOUS_DOCTOR_SUMMARY, config.appId)
        if (summaryJson != null) {
            val json = JSONObject(summaryJson)
            try {
                // A missing or null date gives a null date; uuid, startOnLaunchOK and vidOK are
                // required, and a missing one makes the outer catch return null for the whole
                // summary.
                val date = if (!json.isNull("date")) DoctorSummary.dateFormat.parse(json.getString("date")) else null
                val uuid = json.getString("uuid")
                val startOnLaunchOK = json.getBoolean("startOnLaunchOK")
                val vidOK = json.getBoolean("vidOK")

                val nativeSummary = if (!json.isNull("nativeSummary")) {
                    // The nested summary is stored as a JSON string, so it is read with getString
                    // and parsed again; a missing boolean inside only nulls this part.
                    val nativeJson = JSONObject(json.getString("nativeSummary"))
                    try {
                        NativeSummary(
                            nativeJson.getBoolean("headersOK"),
                            nativeJson.getBoolean("responseHandlerCalled"),
                            nativeJson.getBoolean("mobileChallengeOK"),
                            nativeJson.getBoolean("challengeShown"),
                            nativeJson.getBoolean("challengeDismissed"),
                            nativeJson.getBoolean("callbacksCalled"),
                            nativeJson.getBoolean("deviceFPWasSent"),
                            nativeJson.getBoolean("userIdReported"),
                            nativeJson.getBoolean("outgoingURLsReported"),
                            nativeJson.getBoolean("additionalDataSet"),
                            nativeJson.getBoolean("additionalDataReported")
                        )
                    } catch (e: Exception) {
                        null
                    }
                } else null

                val webViewSummary = if (!json.isNull("webViewSummary")) {
                    val webViewJson = JSONObject(json.getString("webViewSummary"))
                    try {
                        WebViewSummary(
                            webViewJson.getBoolean("webViewSynced"),
                            webViewJson.getBoolean("challengeShown"),
                            webViewJson.getBoolean("challengeDismissed"),
                            webViewJson.getBoolean("mobileDataSet")
                        )
                    } catch (e: Exception) {
                        null
                    }
                } else null

                val product = if (!json.isNull("product")) {
                    // Only these two exact strings map to a product; any other value loads as no
                    // product.
                    when (json.getString("product")) {
                        "bot defender" -> ProductType.BOT_DEFENDER
                        "account defender" -> ProductType.ACCOUNT_DEFENDER
                        else -> null
                    }
                } else null

                summary = DoctorSummary(uuid, date, startOnLaunchOK, vidOK, nativeSummary, webViewSummary, product)
            } catch (e: Exception) { }
        }

        return summary
    }

    fun onBotDefenderStart() {
        if (!isStateActive()) return

        summary.nativeSummary?.botDefenderStarted = true

        Handler(Looper.getMainLooper()).post {
            showDoctorStartupForBotDefender(this)
        }
    }

    fun onAccountDefenderStart() {
        if (!isStateActive()) return
        if (currentProduct != ProductType.ACCOUNT_DEFENDER) return

        summary.nativeSummary?.accountDefenderStarted = true

        Handler(Looper.getMainLooper()).post {
            showDoctorStartup(this)
        }
    }

    fun onWebViewSynced() {
        if (!isReadyState()) return

        summary.webViewSummary?.webViewSynced = true

        Handler(Looper.getMainLooper()).post {
            showDoctorLoadingState(this)
        }
    }

    fun onWebViewChallengeShown() {
        if (currentProduct != ProductType.ACCOUNT_DEFENDER) return
        if (!isReadyState()) return

        summary.webViewSummary?.challengeShown = true

        Handler(Looper.getMainLooper()).post {
            showDoctorLoadingStateForAccount(this)
        }
    }

    fun migrateSummaryVersion() {
        val doctorVersion = LocalDataStore.get(LocalDataKey.DOCTOR_VERSION, config.appId)
        // Any stored version other than "2.0", including none, counts as different.
        val isSameVersion = doctorVersion == "2.0"
        if (!isSameVersion) {
            // Clearing the saved summary here keeps loadPreviousSummary from parsing a summary
            // written in another format.
            LocalDataStore.put(null, LocalDataKey.PREVIOUS_DOCTOR_SUMMARY, config.appId)
            LocalDataStore.put("2.0", LocalDataKey.DOCTOR_VERSION, config.appId)
        }
    }

    fun detectOnCreateCaller() {
        // A fresh Exception captures the current call stack; if any frame's text contains
        // "onCreate", for example an Application.onCreate frame that constructed this controller,
        // the run is marked as started from onCreate.
        val callerStack = Exception().stackTrace

        config.onCreate = false
        summary.onCreate = false

        for (frame in callerStack) {
            val frameDesc = frame.toString()
            if (frameDesc.contains("onCreate")) {
                config.onCreate = true
                summary.onCreate = true
                break
            }
        }
    }

    fun isStateActive(): Boolean { return config.currentState() is ActiveState }

    fun isReadyState(): Boolean { return config.currentState() is ReadyState }

    fun performAction(actionType: Int) {
        when (actionType) {
            0 -> throw NullPointerException()
            // Toggles the screen: hide when an activity is live, otherwise show.
            1 -> dispatchAction(
                DoctorAction(if (PXDoctorActivity.activity != null)
                    DoctorActionType.HIDE_DOCTOR
                else DoctorActionType.SHOW_DOCTOR)
            )
            2 -> dispatchAction(DoctorAction(PrepareState()))
            // The hide is followed by DESTROY_DOCTOR, which processActions appends before KILL_APP
            // ends the process.
            3 -> processActions(arrayListOf(
                DoctorAction(DoctorActionType.HIDE_DOCTOR),
                DoctorAction(DoctorActionType.KILL_APP)
            ))
        }
    }

    /**
     * Consumes the list in place: each call removes and runs the first action, and synchronous
     * actions call completion to recurse on the rest. An action type not handled below ends the
     * batch and drops what remains.
     */
    fun processActions(actions: ArrayList<DoctorAction>) {
        // Hiding the doctor is followed by destroying it, unless the batch already ends that way
        for (action in actions) {
            if (action.type != DoctorActionType.HIDE_DOCTOR) continue
            if (actions.last().type == DoctorActionType.DESTROY_DOCTOR) continue
            // Example: [HIDE_DOCTOR] becomes [HIDE_DOCTOR, DESTROY_DOCTOR]; when later calls see
            // the same list, the last element is already DESTROY_DOCTOR, so nothing is appended
            // twice.
            actions.add(DoctorAction(DoctorActionType.DESTROY_DOCTOR))
            // The break is required because adding to an ArrayList while iterating it would make
            // the next iteration throw ConcurrentModificationException.
            break
        }

        if (actions.isEmpty()) return

        // The closure captures the same list object, so it continues with whatever is left after
        // this call's removeFirst.
        val completion: () -> Unit = { processActions(actions) }

        val action = actions.removeFirst()
        when (action.type) {
            DoctorActionType.LOAD_PREVIOUS_SUMMARY -> {
                // When nothing is stored or the stored JSON lacks required fields, the current
                // summary and product stay as they are.
                loadPreviousSummary()?.apply {
                    summary = this
                    currentProduct = summary.product
                }
                completion()
            }
            DoctorActionType.SET_CONFIG_DEFAULT -> {
                summary.nativeSummary = NativeSummary().also {
                    it.startOnLaunchOK = config.startOnLaunchOK
                    it.vidOK = config.vidOK
                    // The native results start from the values config holds at this moment, not
                    // from the default constructor alone.
                    it.configDefault = DoctorConfig.DEFAULT
                }
                completion()
            }
            DoctorActionType.INIT_WEB_VIEW_SUMMARY -> {
                summary.webViewSummary = WebViewSummary()
                completion()
            }
            DoctorActionType.SAVE_CURRENT_SUMMARY -> {
                // The save time is stamped on the live summary, and any previously saved summary
                // for this app id is overwritten.
                summary.date = Date()
                LocalDataStore.put(
                    summary.toJson().toString(),
                    LocalDataKey.PREVIOUS_DOCTOR_SUMMARY,
                    config.appId
                )
                completion()
            }
            DoctorActionType.RESET_SUMMARY -> {
                resetSummary()
                completion()
            }
            DoctorActionType.SET_EXPORTED_FOR_CURRENT_SUMMARY -> {
                config.ignoreForcedEnablement = true
                completion()
            }
            // Asynchronous: the batch continues only when the hide animation reports completion.
            DoctorActionType.HIDE_DOCTOR -> refreshDoctorOnMainThread(completion)
            DoctorActionType.SHOW_DOCTOR -> showDoctorOnMainThread(completion)
            // Ends the process, so any actions after this one never run.
            DoctorActionType.KILL_APP -> android.os.Process.killProcess(android.os.Process.myPid())
            DoctorActionType.DESTROY_DOCTOR -> {
                PXDoctorActivity.activity?.finish()
                completion()
            }
            DoctorActionType.APPLY_STATE -> {
                action.state?.apply { applyState(this) }
                completion()
            }
            DoctorActionType.SHOW_POPUP -> {
                action.popup?.apply {
                    // Requires a live activity; the popup views are looked up in its layout.
                    val activity = PXDoctorActivity.activity!!
                    // The batch pauses here and resumes only when PXDoctorActivity invokes
                    // popupCallback.
                    PXDoctorActivity.popupCallback = completion

                    val popupTitle = when (this) {
                        PopupType.PAGE_VIEW_POPUP -> "Native framework test"
                        PopupType.WEB_VIEW_POPUP -> "Web view framework test"
                    }
                    val popupMessage = when (this) {
                        PopupType.PAGE_VIEW_POPUP -> "Start navigating your native app screens"
                        PopupType.WEB_VIEW_POPUP -> "Start navigating your web view pages"
                    }

                    val popupView: View = activity.findViewById(R.id.doctor_popup_view)
                    val popupViewThumbnailImageView: ImageView =
                        activity.findViewById(R.id.doctor_popup_thumbnail_image_view)
                    val popupTitleTextView: TextView =
                        activity.findViewById(R.id.doctor_popup_title_text_view)
                    val popupMessageTextView: TextView =
                        activity.findViewById(R.id.doctor_popup_message_text_view)

                    popupView.visibility = View.VISIBLE
                    popupViewThumbnailImageView.visibility = View.VISIBLE
                    popupTitleTextView.visibility = View.VISIBLE
                    popupMessageTextView.visibility = View.VISIBLE

                    popupTitleTextView.text = popupTitle
                    popupMessageTextView.text = popupMessage

                    activity.showPopup(true, PopupDefaults()::invoke)
                } ?: completion()
            }
            else -> return
        }
    }

    fun setProductType(productType: ProductType?) {
        currentProduct = productType
        summary.product = productType
    }

    fun applyState(state: DoctorState) {
        // A state with REQUIRE_SUMMARY is rejected while summary.ready is false; config, the
        // activity and the session sync are left untouched.
        for (flag in state.flags()) {
            when (flag) {
                DoctorStateFlag.REQUIRE_SUMMARY -> {
                    if (!summary.ready) return
                }
                else -> {}
            }
        }

        config.state = state
        PXDoctorActivity.state = state
        PXDoctorActivity.activity?.updateState()

        // runBlocking holds the calling thread until getData finishes.
        runBlocking { SessionSyncCoroutine().getData() }
    }

    fun dispatchAction(action: DoctorAction) { processActions(arrayListOf(action)) }

    /**
     * Queues StartupState and then shows the screen; the state is applied before the activity is
     * started or refreshed.
     */
    fun showDoctorStartup(controller: DoctorController) {
        controller.processActions(arrayListOf(
            DoctorAction(StartupState()),
            DoctorAction(DoctorActionType.SHOW_DOCTOR)
        ))
    }

    fun showDoctorStartupForBotDefender(controller: DoctorController) {
        controller.processActions(arrayListOf(
            DoctorAction(StartupState()),
            DoctorAction(DoctorActionType.SHOW_DOCTOR)
        ))
    }

    /**
     * The state change comes first, so the shown activity picks up LoadingState on creation.
     */
    fun showDoctorLoadingState(controller: DoctorController) {
        controller.processActions(arrayListOf(
            DoctorAction(LoadingState()),
            DoctorAction(DoctorActionType.SHOW_DOCTOR)
        ))
    }

    fun showDoctorLoadingStateForAccount(controller: DoctorController) {
        controller.processActions(arrayListOf(
            DoctorAction(LoadingState()),
            DoctorAction(DoctorActionType.SHOW_DOCTOR)
        ))
    }

    /**
     * Posts to the main thread so the state change and any UI update it triggers run there.
     */
    fun scheduleFinishSummary() {
        Handler(Looper.getMainLooper()).post {
            finishSummaryStep(this)
        }
    }

    fun finishSummaryStep(controller: DoctorController) {
        // Setting ready on config as well keeps it after a later resetSummary, and it unlocks
        // states flagged REQUIRE_SUMMARY.
        controller.summary.ready = true
        controller.config.ready = true
        // Only a flow parked in WaitingState moves on to InitState; any other state is left as it
        // is.
        if (controller.config.currentState() is WaitingState)
            controller.dispatchAction(DoctorAction(InitState()))
    }
}
