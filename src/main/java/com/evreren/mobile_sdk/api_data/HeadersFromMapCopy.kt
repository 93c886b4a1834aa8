/*
 * Behaves exactly like HeadersFromMap: it appends every entry of the given map to a Ktor
 * HeadersBuilder.
 */
package com.evreren.mobile_sdk.api_data

import io.ktor.http.HeadersBuilder

class HeadersFromMapCopy(private val headers: HashMap<String, String>) : (HeadersBuilder) -> Unit {
    override fun invoke(headersBuilder: HeadersBuilder) {
        headers.forEach { headersBuilder.append(it.key, it.value) }
    }
}
