/*
 * The two run states held in TouchStore.sdkStatus, which starts as READY.
 */
package app.touch

enum class SdkStatus {
    READY,
    RUNNING,
}
