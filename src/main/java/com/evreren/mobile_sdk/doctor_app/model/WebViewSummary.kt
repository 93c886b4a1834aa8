/*
 * Four web view flags of a Doctor test, all false at first; toJson writes each under its property
 * name.
 */
package com.evreren.mobile_sdk.doctor_app.model

import org.json.JSONObject

data class WebViewSummary(
    var webViewSynced: Boolean = false,
    var challengeShown: Boolean = false,
    var challengeDismissed: Boolean = false,
    var mobileDataSet: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("webViewSynced", webViewSynced)
        .put("challengeShown", challengeShown)
        .put("challengeDismissed", challengeDismissed)
        .put("mobileDataSet", mobileDataSet)
}
