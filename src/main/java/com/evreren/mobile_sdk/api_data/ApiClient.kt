/*
 * Sends crash reports and session detections to the collector over a pinned HTTP client. Both
 * public calls go through post, which joins the session's collectorUrl with a path, sends a JSON
 * body, records the connection state in ConnectionStateHolder and returns the answer as text.
 * getSessionData writes the detection with the reflective toJson and reads the vid and cookies
 * from the answer.
 */
package com.evreren.mobile_sdk.api_data

import com.evreren.mobile_sdk.detections.app.AppInfo
import com.evreren.mobile_sdk.detections.device.DeviceInfo
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.session.PXSessionsManager
import com.evreren.mobile_sdk.session.Session
import com.evreren.mobile_sdk.session.SessionCookie
import com.evreren.mobile_sdk.session.SessionData
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.lang.reflect.Modifier
import java.util.Date
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the collector named by the current session's policy
 */
class ApiClient {

    /**
     * Posts the crash report stored for appId, if any; throws when the collector can't be reached
     * or does not accept it.
     */
    suspend fun sendReport(appId: String, clientId: String, isCrossOriginMode: Boolean, deviceInfo: DeviceInfo, appInfo: AppInfo) {
        // With no stored report, no request is made.
        val report = LocalDataStore.get(LocalDataKey.EXCEPTION, appId) ?: return
        val headers = hashMapOf(
            "x-app-id" to appId,
            "x-client-id" to clientId,
            "x-cross-origin" to isCrossOriginMode.toString(),
            "x-device-model" to deviceInfo.deviceModel,
            "x-app-version" to (appInfo.appVersion ?: ""),
        )
        post("/report", headers, report)
    }

    /**
     * Sends the session's detection and returns the vid and cookies that the collector gives
     */
    suspend fun getSessionData(session: Session, data: ApiRequestData): SessionData {
        // putOpt leaves out attempt and detection when they are null, so the body then holds only
        // the four fixed fields.
        val body = JSONObject()
            .put("appId", session.appId)
            .put("sessionId", PXSessionsManager.sessionId)
            .put("fingerprint", data.fingerprint.hashedId)
            .put("vendor", data.fingerprint.vendorPrefix)
            .putOpt("attempt", data.attemptCount)
            .putOpt("detection", data.detection?.let { toJson(it) })
        val json = JSONObject(post("/session", hashMapOf("x-app-id" to session.appId), body.toString()))
        // A missing cookies array gives an empty list, but a missing vid throws.
        val cookies = json.optJSONArray("cookies") ?: JSONArray()
        return SessionData(json.getString("vid"), (0 until cookies.length()).map {
            SessionCookie(cookies.getJSONObject(it).getString("name"), cookies.getJSONObject(it).getString("value"))
        })
    }

    private suspend fun post(path: String, headers: HashMap<String, String>, body: String): String {
        // Every request needs a started session for the collector URL and fails before any network
        // work without one.
        val session = PXSessionsManager.session ?: throw IllegalStateException("The SDK is not started")
        try {
            // A new client is made for each request, and use closes it even when an exception
            // escapes.
            PinnedHttpClientFactory().createClient().use { client ->
                val response = client.post(session.config.collectorUrl + path) {
                    headers(HeadersFromMap(headers))
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                // SUCCESS is recorded as soon as any answer arrives, before its status is checked.
                ConnectionStateHolder.setState(CollectorState.SUCCESS)
                if (!response.status.isSuccess()) throw IOException("The collector answered ${response.status}")
                return response.bodyAsText()
            }
        } catch (e: SSLPeerUnverifiedException) {
            // Only a pinning failure is recorded here; other exceptions pass on and leave the
            // state unchanged.
            ConnectionStateHolder.setState(CollectorState.PINNING_ERROR)
            throw e
        }
    }

    // Writes an object's fields, and those of the objects it holds, as JSON
    private fun toJson(value: Any?): Any? = when (value) {
        // Scalars pass as they are and a Date becomes epoch milliseconds (1000 ms after the epoch
        // gives 1000); collections are mapped item by item, and any other object becomes a
        // JSONObject of its non-static fields, recursing into each value.
        null, is String, is Number, is Boolean -> value
        is Date -> value.time
        is Collection<*> -> JSONArray(value.map { toJson(it) })
        else -> JSONObject().also { json ->
            value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach {
                it.isAccessible = true
                // putOpt skips fields whose value is null.
                json.putOpt(it.name, toJson(it.get(value)))
            }
        }
    }
}
