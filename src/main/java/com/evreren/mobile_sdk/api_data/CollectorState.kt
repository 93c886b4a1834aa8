package com.evreren.mobile_sdk.api_data

/**
 * The state of the communication with the collector; the order matters, buildParams reads the
 * ordinals of PINNING_ERROR (2) and CONNECTION_ERROR (3).
 */
enum class CollectorState {
    UNKNOWN,
    SUCCESS,
    PINNING_ERROR,
    CONNECTION_ERROR,
}
