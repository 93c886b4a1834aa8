package com.evreren.mobile_sdk.models

/**
 * A detection model sent with [com.evreren.mobile_sdk.api_data.ApiRequestData]; none is sent yet.
 */
class DetectionModel
