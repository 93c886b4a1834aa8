/*
 * The connection states; post records SUCCESS and PINNING_ERROR among them.
 */
package com.evreren.mobile_sdk.api_data

/**
 * The state of the communication with the collector
 */
enum class CollectorState {
    UNKNOWN,
    SUCCESS,
    PINNING_ERROR,
    CONNECTION_ERROR,
}
