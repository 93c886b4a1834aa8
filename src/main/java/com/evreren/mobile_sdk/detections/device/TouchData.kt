package com.evreren.mobile_sdk.detections.device

/**
 * One motion sample: milliseconds since the session started and the orientation in degrees
 */
class TouchData(val timeStamp: Int, val pitch: Int, val roll: Int, val yaw: Int)
