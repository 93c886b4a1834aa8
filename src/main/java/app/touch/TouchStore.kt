/*
 * Shared collection state: touch lists keyed by app id, the collector's phase and the SDK's
 * status.
 */
package app.touch

/**
 * The touches collected per registered app id, and the collector's state
 */
class TouchStore {
    val touchesByAppId = HashMap<String, ArrayList<TouchPoint>>()
    var state: CollectorState = CollectorState.WAITING_FOR_TOUCHES
    var sdkStatus: SdkStatus = SdkStatus.READY
}
