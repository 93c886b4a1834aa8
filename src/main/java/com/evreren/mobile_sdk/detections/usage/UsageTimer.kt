/*
 * startTime is set once, on the first access to UsageTimer.
 */
package com.evreren.mobile_sdk.detections.usage

import java.util.Date

object UsageTimer {
    /**
     * When the SDK was loaded, in milliseconds since the epoch
     */
    val startTime: Long = Date().time
}
