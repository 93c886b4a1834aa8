/*
 * Tests two SdkRequestHelper functions without Android: xor encoding and map merging.
 */
package com.evreren.mobile_sdk.business_logic

import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SdkRequestHelperTest {
    private val helper = SdkRequestHelper()

    @Test
    fun xorEncodeCyclesItsKey() {
        // The output is base64. The key has length 3 and cycles, so the fourth character, d, is
        // xored with k again.
        val encoded = Base64.getDecoder().decode(helper.xorEncode("abcde", "k\u0001\u0002"))
        val expected = intArrayOf('a'.code xor 'k'.code, 'b'.code xor 1, 'c'.code xor 2, 'd'.code xor 'k'.code, 'e'.code xor 1)
            .map { it.toByte() }.toByteArray()
        assertArrayEquals(expected, encoded)
    }

    @Test
    fun mergeMapsJoinsTheValuesOfASharedKey() {
        val merged = helper.mergeMaps(hashMapOf("a" to "1", "b" to "2"), hashMapOf("b" to "3", "c" to "4"))
        // On a shared key the values are joined with a comma and a space, the first map's value
        // first.
        assertEquals(mapOf("a" to "1", "b" to "2, 3", "c" to "4"), merged)
    }
}
