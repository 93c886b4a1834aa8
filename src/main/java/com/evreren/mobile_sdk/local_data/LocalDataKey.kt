/*
 * Names the values the SDK keeps locally; each entry's string is the key actually written.
 */
package com.evreren.mobile_sdk.local_data

enum class LocalDataKey(val key: String) {
    RESUME_COUNTER("resume_counter"),
    EXCEPTION("exception"),
    PREVIOUS_DOCTOR_SUMMARY("previous_doctor_summary"),
    DOCTOR_VERSION("doctor_version"),
}
