/*
 * Names the two kinds of popup: a page view or a web view.
 */
package com.evreren.mobile_sdk.doctor_app.ui

enum class PopupType {
    PAGE_VIEW_POPUP,
    WEB_VIEW_POPUP,
}
