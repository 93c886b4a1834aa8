/*
 * Names two kinds of problem: a block and a captcha.
 */
package com.evreren.mobile_sdk.doctor_app

enum class ProblemType {
    BLOCK,
    CAPTCHA,
}
