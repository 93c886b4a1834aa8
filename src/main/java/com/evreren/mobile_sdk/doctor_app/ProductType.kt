/*
 * DoctorSummary.toJson writes a product as its label, not its enum name.
 */
package com.evreren.mobile_sdk.doctor_app

/**
 * @param label the product's name in a saved summary
 */
enum class ProductType(val label: String) {
    BOT_DEFENDER("bot defender"),
    ACCOUNT_DEFENDER("account defender"),
}
