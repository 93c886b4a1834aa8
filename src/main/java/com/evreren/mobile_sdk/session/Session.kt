/*
 * Ties an app id to its policy and to the collector's last answer, which is a vid plus cookies.
 */
package com.evreren.mobile_sdk.session

import com.evreren.mobile_sdk.main.PXPolicy

class Session(val appId: String, val config: PXPolicy) {
    /**
     * What the collector answered to the last session-data call; null until then
     */
    var sessionData: SessionData? = null
}

class SessionData(val vid: String, val cookies: List<SessionCookie>) {
    /**
     * The collector's token cookie
     */
    fun findCookie(): SessionCookie? = cookies.firstOrNull()
}

class SessionCookie(val name: String, val value: String) {
    /**
     * Joins the name and value with a colon; for example, _pxtoken and t give _pxtoken:t.
     */
    fun encodedValue(): String = "$name:$value"
}
