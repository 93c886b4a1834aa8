/*
 * Looks header names up by index, from 4 to 13 with a gap; get(5) throws NoSuchElementException,
 * as does any index outside the map.
 */
package com.evreren.mobile_sdk.configurations

/**
 * The names of the headers that the SDK adds to an intercepted request, by index
 */
object ParamKeys {
    private val keys = mapOf(
        4 to "x-evreren-authorization",
        6 to "x-evreren-sdk-version",
        7 to "x-evreren-os-name",
        8 to "x-evreren-os-version",
        9 to "x-evreren-vid",
        10 to "x-evreren-session-id",
        11 to "x-evreren-device-id",
        12 to "x-evreren-device-model",
        13 to "x-evreren-collector-state",
    )

    fun get(index: Int): String = keys.getValue(index)
}
