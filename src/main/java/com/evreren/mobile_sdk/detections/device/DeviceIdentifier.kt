/*
 * Uppercases the text before the first hyphen as a prefix, then hashes the model, the string and
 * that prefix together.
 */
package com.evreren.mobile_sdk.detections.device

import com.evreren.mobile_sdk.extensions.HashUtils

class DeviceIdentifier(val uniqueString: String, deviceModel: String) {
    val vendorPrefix: String = uniqueString.split("-")[0].uppercase()
    val hashedId: String = HashUtils.hash(deviceModel + uniqueString + vendorPrefix).uppercase()
}
