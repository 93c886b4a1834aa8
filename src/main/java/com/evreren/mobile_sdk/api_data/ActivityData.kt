/*
 * Bundles a session, a pxUUID, a nullable app id and app version, and an ActivityReason into one
 * immutable value.
 */
package com.evreren.mobile_sdk.api_data

import com.evreren.mobile_sdk.session.Session

class ActivityData(
    val session: Session,
    val pxUUID: String,
    val appId: String?,
    val appVersion: String?,
    val activityReason: ActivityReason,
    )
