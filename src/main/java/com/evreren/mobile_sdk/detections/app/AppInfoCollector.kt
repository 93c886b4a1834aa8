package com.evreren.mobile_sdk.detections.app

import android.content.Context
import com.google.android.gms.instantapps.InstantApps
import com.evreren.mobile_sdk.EvreRen

/**
 * [AppInfoCollector] is responsible for collecting metadata about the current application
 */
internal class AppInfoCollector {

    /**
     * Returns the app's package name, name and version name, the SDK version
     * and whether the app runs as an instant app.
     */
    fun getAppInfo(context: Context): AppInfo =
        context.run {
            val packageName = applicationContext.packageName
            val appName = applicationInfo.run {
                // A labelRes of 0 means the label is plain text rather than a resource. If
                // nonLocalizedLabel is also null, toString() yields "null".
                if (labelRes == 0) nonLocalizedLabel?.toString() ?: "null" else context.getString(labelRes)
            }
            // This looks up the app's own package, so the package is present on the device.
            val appVersionName = packageManager.getPackageInfo(context.packageName, 0).versionName
            val sdkVersion = EvreRen.sdkVersion()
            // Needs the Play Services instant apps library at runtime.
            val isInstantApp = InstantApps.getPackageManagerCompat(context).isInstantApp

            AppInfo(
                packageName,
                appName,
                appVersionName,
                sdkVersion,
                isInstantApp,
            )
        }


}
