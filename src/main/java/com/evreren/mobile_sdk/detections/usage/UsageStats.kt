/*
 * Two usage counters carried in each DetectionResult.
 */
package com.evreren.mobile_sdk.detections.usage

class UsageStats(val launchCount: Int, val usageTime: Int)
