/*
 * Parses a block answer, throwing when the JSON has no body; base64Pattern matches whole Base64
 * groups with standard padding.
 */
package com.evreren.mobile_sdk.block

import java.util.regex.Pattern
import org.json.JSONObject

/**
 * A block answer of a protected site: body is the block page's HTML in Base64
 */
class BlockResponse(json: JSONObject) {
    val body: String = json.getString("body")

    companion object {
        val base64Pattern: Pattern =
            Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$")
    }
}
