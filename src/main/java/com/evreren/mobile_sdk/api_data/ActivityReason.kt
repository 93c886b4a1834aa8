package com.evreren.mobile_sdk.api_data

/**
 * Why an [ActivityData] is reported; no value is used yet.
 */
enum class ActivityReason
