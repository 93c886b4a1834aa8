package com.evreren.mobile_sdk.detections.device

/**
 * The battery level in percent and whether it is charging
 */
class BatteryStatus(val level: Int, val isCharging: Boolean)
