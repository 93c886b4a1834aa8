/*
 * The result of one Doctor test, written as JSON. Each summary gets a random uuid when created,
 * and a copy keeps it unless a new one is passed. toJson writes null fields as JSON null, the date
 * in a fixed US-locale format with milliseconds and zone offset, and nests the native and web view
 * summaries. onCreate and ready sit outside the constructor, so they are neither written nor
 * compared.
 */
package com.evreren.mobile_sdk.doctor_app.model

import com.evreren.mobile_sdk.doctor_app.ProductType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class DoctorSummary(
    val uuid: String = UUID.randomUUID().toString(),
    var date: Date? = null,
    var startOnLaunchOK: Boolean = false,
    var vidOK: Boolean = false,
    var nativeSummary: NativeSummary? = null,
    var webViewSummary: WebViewSummary? = null,
    var product: ProductType? = null,
) {
    companion object {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    }

    var onCreate = false

    var ready = false

    /**
     * The summary as loadPreviousSummary reads it back
     */
    fun toJson(): JSONObject = JSONObject()
        .put("date", date?.let { dateFormat.format(it) } ?: JSONObject.NULL)
        .put("uuid", uuid)
        .put("startOnLaunchOK", startOnLaunchOK)
        .put("vidOK", vidOK)
        .put("nativeSummary", nativeSummary?.toJson() ?: JSONObject.NULL)
        .put("webViewSummary", webViewSummary?.toJson() ?: JSONObject.NULL)
        .put("product", product?.label ?: JSONObject.NULL)
}
