/*
 * Hashes text with SHA-256; each digest byte becomes two lower-case hex digits, giving 64
 * characters.
 */
package com.evreren.mobile_sdk.extensions

import java.security.MessageDigest

object HashUtils {
    /**
     * The SHA-256 digest of the UTF-8 text, in lower-case hex
     */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
