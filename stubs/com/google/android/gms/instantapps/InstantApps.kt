// Stand-in for Google Play services' instant apps library, which no served registry has:
// it hands on to Android's own PackageManager.isInstantApp.
package com.google.android.gms.instantapps

import android.content.Context

object InstantApps {
    @JvmStatic
    fun getPackageManagerCompat(context: Context): PackageManagerCompat = PackageManagerCompat(context)
}

class PackageManagerCompat(private val context: Context) {
    val isInstantApp: Boolean
        get() = context.packageManager.isInstantApp
}
