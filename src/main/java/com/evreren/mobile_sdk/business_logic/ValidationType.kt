/*
 * Where an intercepted URL is checked; NATIVE is the only source.
 */
package com.evreren.mobile_sdk.business_logic

enum class ValidationType {
    NATIVE,
}
