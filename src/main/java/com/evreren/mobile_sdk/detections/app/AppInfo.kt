/*
 * Describes the host app; appVersion may be null, and ApiClient then sends it as empty.
 */
package com.evreren.mobile_sdk.detections.app

class AppInfo(
    val bundleName: String,
    val appName: String,
    val appVersion: String?,
    val sdkVersion: String,
    val isInstantApp: Boolean,
)
