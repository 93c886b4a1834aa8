/*
 * Maps cookie keys to positions: values(2) gives vid and session_cookies, and an unknown key's
 * ordinal is -1.
 */
package com.evreren.mobile_sdk.block

/**
 * The keys of the cookies set for a blocked URL, in the order that createCookies reads them
 */
object BlockStateUtils {
    private val keys = listOf("vid", "session_cookies", "web_view_marker", "hd")

    fun values(count: Int): List<String> = keys.take(count)

    fun ordinal(key: String): Int = keys.indexOf(key)
}
