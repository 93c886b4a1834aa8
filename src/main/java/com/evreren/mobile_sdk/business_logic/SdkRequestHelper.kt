/*
 * Builds the data this SDK attaches to outgoing traffic and decides how intercepted requests are
 * handled. Session data and device details become HTTP cookies through createCookie, and
 * query-style parameters through buildParams, which merges a base map with a single cookie-derived
 * entry. parseResponse accepts a block response only when its JSON parses and its body is Base64.
 * The interception checks read the session's policy type and domain list to decide whether a URL
 * is intercepted and whether a failed request is retried.
 */
package com.evreren.mobile_sdk.business_logic

import android.os.Build

import com.evreren.mobile_sdk.EvreRen
import com.evreren.mobile_sdk.api_data.CollectorState
import com.evreren.mobile_sdk.block.BlockResponse
import com.evreren.mobile_sdk.block.BlockStateUtils
import com.evreren.mobile_sdk.configurations.ConfigStrings
import com.evreren.mobile_sdk.configurations.DomainStrings
import com.evreren.mobile_sdk.configurations.ParamKeys
import com.evreren.mobile_sdk.detections.DetectionResult
import com.evreren.mobile_sdk.detections.device.DeviceInfo
import com.evreren.mobile_sdk.main.PXPolicyUrlRequestInterceptionType
import com.evreren.mobile_sdk.session.PXSessionsManager
import com.evreren.mobile_sdk.session.Session

import io.ktor.util.decodeBase64String
import io.ktor.util.encodeBase64

import java.net.HttpCookie
import java.net.URL
import java.util.ArrayList
import java.util.Base64
import java.util.HashMap

import kotlin.experimental.xor

import org.json.JSONObject

internal class SdkRequestHelper:RequestProcessor {
    override fun parseResponse(response: String): BlockResponse? {
        return try {
            val jsonObj = JSONObject(response)

            val blockResponse = BlockResponse(jsonObj)

            // A response is only accepted when its body is valid Base64
            val body = if (BlockResponse.base64Pattern.matcher(blockResponse.body).matches()) {
                blockResponse.body.decodeBase64String()
            } else {
                null
            }

           // The decoded body serves only as a check, and the returned object keeps its original
           // body.
           if(body != null) blockResponse  else null
        }catch (e:Exception){
            null
        }
    }

    /***
     * Cookie Creator Handle
     */
    override fun createCookies(url: String, session: Session, deviceInfo: DeviceInfo): ArrayList<HttpCookie> {
        val cookies = ArrayList<HttpCookie>()

        // Each of the four states maps to a name list and a value list, which are paired by index.
        for (cookieKey in BlockStateUtils.values(4)) {
            val names = when (BlockStateUtils.ordinal(cookieKey)) {
                0 -> arrayListOf("_pxvid")
                1 -> session.sessionData?.cookies?.mapTo(ArrayList()) { it.name } ?: arrayListOf()
                2 -> arrayListOf("_pxwvm")
                3 -> arrayListOf("_pxhd")
                else -> throw NoWhenBranchMatchedException()
            }
            val values = when (BlockStateUtils.ordinal(cookieKey)) {
                // When sessionData is null, this list is empty while the names list holds one
                // entry, so the size check below skips the vid cookie.
                0 -> session.sessionData?.let { arrayListOf(it.vid, ) } ?: arrayListOf()
                1 -> session.sessionData?.cookies?.mapTo(ArrayList()) { it.value } ?: arrayListOf()
                2 -> arrayListOf("1")
                3 -> arrayListOf("")
                else -> throw NoWhenBranchMatchedException()
            }
            // Mismatched lists add nothing for that state rather than pairing wrong names and
            // values.
            if(names.size == values.size){
                for(i in names.indices){
                    cookies.add(createCookie(url , names[i], values[i]))
                }
            }

        }
         return cookies
    }

    override fun buildParams(
        session: Session,
        originalUUID: String?,
        blockReason: DetectionResult?,
        collectorCommunicationStateType: CollectorState,
        pxUUID: String
    ): HashMap<String, String>
    {

        // The map starts with one fixed entry, and later steps add keys only when their source
        // value is non-null.
        var params = hashMapOf(ParamKeys.get(7) to ConfigStrings.get(7))
        blockReason?.deviceInfo?.osVersion?.let { params[ParamKeys.get(8)] = it }

        //1. SDK version
        params[ParamKeys.get(6)] = EvreRen.sdkVersion()

        //2. Vid
        session.sessionData?.vid?.let { params[ParamKeys.get(9)] = it }

        //3. SessionId
        params[ParamKeys.get(10)] = PXSessionsManager.sessionId

        //4. Android id
        blockReason?.deviceInfo?.androidId?.let { params[ParamKeys.get(11)] = it }

        //5. Device model
        blockReason?.deviceInfo?.deviceModel?.let { params[ParamKeys.get(12)] = it }

        //6. Collector communication state
        when (collectorCommunicationStateType){
            // Only a pinning or a connection error adds this parameter, and each uses its own XOR
            // key. Other states leave it out.
            CollectorState.PINNING_ERROR -> params[ParamKeys.get(13)] = xorEncode(pxUUID, ConfigStrings.get(4))
            CollectorState.CONNECTION_ERROR -> params[ParamKeys.get(13)] = xorEncode(pxUUID, ConfigStrings.get(5))
            else -> {}
        }

        var cookieParams = hashMapOf<String,String>()

        // The cookie parameter falls back in order to the session cookie's encoded value, then a
        // non-empty originalUUID, then the default from ConfigStrings.get(3).
        session.sessionData?.findCookie()?.encodedValue()?.let {
           cookieParams = hashMapOf(ParamKeys.get(4) to it)
        } ?: run {
            cookieParams = if (originalUUID != null && originalUUID.isNotEmpty()) {
                hashMapOf(ParamKeys.get(4) to originalUUID)
            } else {
                hashMapOf(ParamKeys.get(4) to ConfigStrings.get(3))
            }
        }

        // Both maps are joined through mergeMaps, so a key present in both would carry both values
        // separated by a comma.
        return mergeMaps(params, cookieParams)
    }

    override fun encodeDeviceInfo(session: Session, deviceInfo: DeviceInfo): String {
        val json = JSONObject()
        // putOpt skips a null androidId, which leaves the JSON as "{}".
        json.putOpt("mobile_device_fp", deviceInfo.androidId)
        // Both branches produce Base64 on a single line. java.util.Base64 exists only from API 26,
        // and older devices use the Android encoder with NO_WRAP.
        val jsonBase64 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val encoder = Base64.getEncoder()
            val jsonBytes = json.toString().toByteArray(Charsets.UTF_8)
            encoder.encodeToString(jsonBytes)
        } else {
            val jsonBytes = json.toString().toByteArray(Charsets.UTF_8)
            String(android.util.Base64.encode(jsonBytes, android.util.Base64.NO_WRAP))
        }
        return jsonBase64
    }

    override fun isUrlInterceptionEnabled(session: Session): Boolean {
        // The when has no else branch, so a new policy constant fails compilation until it is
        // handled here. Only NONE disables interception.
        return when(session.config.urlRequestInterceptionType){
            PXPolicyUrlRequestInterceptionType.NONE -> false
            PXPolicyUrlRequestInterceptionType.INTERCEPT -> true
            PXPolicyUrlRequestInterceptionType.INTERCEPT_WITH_DELAYED_RESPONSE -> true
            PXPolicyUrlRequestInterceptionType.INTERCEPT_AND_RETRY_REQUEST -> true
        }
    }

    override fun shouldInterceptUrl(url:URL, session: Session, source: ValidationType): Boolean {

        val internalDomain = "evreren.net"
        // Hosts containing the SDK's own domain are never intercepted, and this check runs before
        // any policy check.
        if(url.host.contains(internalDomain))
            return false

        if(source == ValidationType.NATIVE && session.config.urlRequestInterceptionType == PXPolicyUrlRequestInterceptionType.NONE)
            return false

        val domains = session.config.domains(session.appId)
        // An empty domain list means every remaining URL is intercepted.
        if(domains.isEmpty())
            return true

        for (domain in domains) {
            // A host matches when a configured domain is its suffix. For example,
            // "api.example.com" with "example.com" has the common suffix "example.com", so it
            // returns true.
            if (url.host.commonSuffixWith(domain) == domain) {
                return true
            }
        }
        return false
    }

    override fun shouldRetryRequest(session: Session, originalRequestResponse: String): Boolean {
        // A retry needs all three conditions: the retry policy, a challenge-solved error in the
        // response, and doctor check turned off.
        return  session.config.urlRequestInterceptionType == PXPolicyUrlRequestInterceptionType.INTERCEPT_AND_RETRY_REQUEST
                && EvreRen.isChallengeSolvedError(originalRequestResponse)
                && !session.config.doctorCheckEnabled
    }

    fun xorEncode(data: String, key: String): String {
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val encodedBytes = ByteArray(dataBytes.size)

        for (i in dataBytes.indices) {
            // The key repeats cyclically over the data. Data bytes 0x41 0x42 0x43 with key bytes
            // 0x01 0x02 give 0x40 0x40 0x42 before Base64 encoding.
            encodedBytes[i] = (dataBytes[i] xor keyBytes[i % keyBytes.size])
        }
        return encodedBytes.encodeBase64()
    }

    fun createCookie(url:String, name:String, value:String):HttpCookie {
        // Every occurrence of the two DomainStrings parts joined together is replaced by the
        // second part alone, which strips the first part from the cookie domain.
        val host = URL(url).host.replace("${DomainStrings.get(1)}${DomainStrings.get(2)}", DomainStrings.get(2))

        // create cookie
        return HttpCookie(name, value).apply {
            // Version 0 gives a Netscape-style cookie, and path "/" applies it to every path on
            // the host.
            version = 0
            path = "/"
            domain = host
        }
    }

    override fun createMobileDataCookies(url:String, session: Session, deviceInfo: DeviceInfo):
            ArrayList<HttpCookie> {
        val cookies = arrayListOf<HttpCookie>()

        val encodedDeviceInfo = encodeDeviceInfo(session,deviceInfo)
        // The result is always a single cookie carrying the Base64 device JSON.
        cookies.add(createCookie(url, "_px_mobile_data", encodedDeviceInfo))

        return cookies
    }

    // Joins the distinct non-null values of both maps per key
    fun mergeMaps(map1: HashMap<String, String>, map2: HashMap<String, String>): HashMap<String, String> {
        // associateWith builds a LinkedHashMap, which is a HashMap subclass, so the cast succeeds.
        // setOf removes a value duplicated across both maps.
        return (map1.keys + map2.keys).associateWith { key ->
            setOf(map1[key], map2[key]).filterNotNull().joinToString()
        } as HashMap<String, String>
    }

}
