/*
 * Pairs each report field with its name in the stored report; use key, not the enum name, when
 * writing a field.
 */
package com.evreren.mobile_sdk.configurations

/**
 * The fields of a crash report
 */
enum class ReportKeys(val key: String) {
    STACK("stack"),
    EXCEPTION_DESC("exception_description"),
    EXCEPTION_REASON("exception_reason"),
    TIME("time"),
    APP_ID("app_id"),
    APP_VERSION("app_version"),
    BUNDLE_NAME("bundle_name"),
    APP_NAME("app_name"),
    SDK_VERSION("sdk_version"),
    DEVICE_MODEL("device_model"),
    OS_VERSION("os_version"),
}
