/*
 * Reads and writes values in a private preferences file named after the app id, so each app id's
 * values stay apart.
 */
package com.evreren.mobile_sdk.local_data

import android.content.Context
import android.content.SharedPreferences
import com.evreren.mobile_sdk.session.PXSessionsManager

/**
 * Values kept per app id in the application's shared preferences; without an application nothing
 * is read or kept.
 */
object LocalDataStore {
    fun getPreferences(appId: String): SharedPreferences? =
        PXSessionsManager.application?.getSharedPreferences("evreren_$appId", Context.MODE_PRIVATE)

    /**
     * Null when the key was never written or when no application is set.
     */
    fun get(key: LocalDataKey, appId: String): String? = getPreferences(appId)?.getString(key.key, null)

    /**
     * A null value removes the key. The write is committed at once, so it survives a crash.
     */
    fun put(value: String?, key: LocalDataKey, appId: String) {
        getPreferences(appId)?.edit()?.putString(key.key, value)?.commit()
    }

    /**
     * The counter is stored as an Int under the resume-counter key, and it is committed at once
     * like put.
     */
    fun saveCounter(counter: Int, appId: String) {
        getPreferences(appId)?.edit()?.putInt(LocalDataKey.RESUME_COUNTER.key, counter)?.commit()
    }
}
