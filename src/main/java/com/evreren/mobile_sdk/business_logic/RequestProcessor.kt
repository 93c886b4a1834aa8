/*
 * The contract for handling a protected request: parsing a block answer, building the cookies,
 * parameters and encoded device info for a session, and deciding whether a URL is intercepted or a
 * request retried.
 */
package com.evreren.mobile_sdk.business_logic

import com.evreren.mobile_sdk.api_data.CollectorState
import com.evreren.mobile_sdk.block.BlockResponse
import com.evreren.mobile_sdk.detections.DetectionResult
import com.evreren.mobile_sdk.detections.device.DeviceInfo
import com.evreren.mobile_sdk.session.Session
import java.net.HttpCookie
import java.net.URL

internal interface RequestProcessor {
    fun parseResponse(response: String): BlockResponse?
    fun createCookies(url: String, session: Session, deviceInfo: DeviceInfo): ArrayList<HttpCookie>
    /**
     * Builds a string map from the session and these values; only originalUUID and blockReason may
     * be null.
     */
    fun buildParams(
        session: Session,
        originalUUID: String?,
        blockReason: DetectionResult?,
        collectorCommunicationStateType: CollectorState,
        pxUUID: String
    ): HashMap<String, String>
    fun encodeDeviceInfo(session: Session, deviceInfo: DeviceInfo): String
    fun isUrlInterceptionEnabled(session: Session): Boolean
    fun shouldInterceptUrl(url: URL, session: Session, source: ValidationType): Boolean
    fun shouldRetryRequest(session: Session, originalRequestResponse: String): Boolean
    fun createMobileDataCookies(url: String, session: Session, deviceInfo: DeviceInfo): ArrayList<HttpCookie>
}
