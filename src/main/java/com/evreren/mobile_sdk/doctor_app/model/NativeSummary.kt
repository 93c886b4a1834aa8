/*
 * The native flags of a Doctor test. Only the constructor flags go into toJson, equals and copy;
 * startOnLaunchOK, vidOK, configDefault and the two started flags are declared in the body, so
 * they are not written or compared and are false again in a copy.
 */
package com.evreren.mobile_sdk.doctor_app.model

import org.json.JSONObject

data class NativeSummary(
    var headersOK: Boolean = false,
    var responseHandlerCalled: Boolean = false,
    var mobileChallengeOK: Boolean = false,
    var challengeShown: Boolean = false,
    var challengeDismissed: Boolean = false,
    var callbacksCalled: Boolean = false,
    var deviceFPWasSent: Boolean = false,
    var userIdReported: Boolean = false,
    var outgoingURLsReported: Boolean = false,
    var additionalDataSet: Boolean = false,
    var additionalDataReported: Boolean = false,
) {
    var startOnLaunchOK = false
    var vidOK = false
    var configDefault = false
    var botDefenderStarted = false
    var accountDefenderStarted = false

    fun toJson(): JSONObject = JSONObject()
        .put("headersOK", headersOK)
        .put("responseHandlerCalled", responseHandlerCalled)
        .put("mobileChallengeOK", mobileChallengeOK)
        .put("challengeShown", challengeShown)
        .put("challengeDismissed", challengeDismissed)
        .put("callbacksCalled", callbacksCalled)
        .put("deviceFPWasSent", deviceFPWasSent)
        .put("userIdReported", userIdReported)
        .put("outgoingURLsReported", outgoingURLsReported)
        .put("additionalDataSet", additionalDataSet)
        .put("additionalDataReported", additionalDataReported)
}
