package com.evreren.mobile_sdk.detections.device

/**
 * Settings of a device detection; none is read yet.
 */
class DeviceSettings
