/*
 * Looks up fixed strings by index; getValue throws NoSuchElementException for an index without an
 * entry, such as 6.
 */
package com.evreren.mobile_sdk.configurations

/**
 * Fixed values of the SDK's headers, by index: 3 the default authorization, 4 and 5 the XOR keys
 * of the collector states, 7 the OS name
 */
object ConfigStrings {
    private val strings = mapOf(
        3 to "no-token",
        4 to "pinning",
        5 to "connection",
        7 to "Android",
    )

    fun get(index: Int): String = strings.getValue(index)
}
