/*
 * Checks DeviceIdentifier's vendor prefix and hashed id for a known id and model.
 */
package com.evreren.mobile_sdk.detections

import com.evreren.mobile_sdk.detections.device.DeviceIdentifier
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceIdentifierTest {
    @Test
    fun givesThePrefixAndAnUpperCaseDigest() {
        val identifier = DeviceIdentifier("ab-cd", "Pixel")
        assertEquals("AB", identifier.vendorPrefix)
        // The digest covers model, id and prefix joined in that order, written as upper-case hex.
        val digest = MessageDigest.getInstance("SHA-256").digest("Pixelab-cdAB".toByteArray())
        assertEquals(digest.joinToString("") { "%02X".format(it) }, identifier.hashedId)
    }
}
