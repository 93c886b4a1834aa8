/*
 * Index lookup; any index other than 1 or 2 throws NoSuchElementException.
 */
package com.evreren.mobile_sdk.configurations

/**
 * Parts of host names, by index: 1 and 2 make the "www." prefix that a cookie domain drops
 */
object DomainStrings {
    private val strings = mapOf(
        1 to "www",
        2 to ".",
    )

    fun get(index: Int): String = strings.getValue(index)
}
