/*
 * Reads the installed package's version code afresh on every access and returns it as a Long
 * through PackageInfoCompat.
 */
package com.cytaren.poly.util

import androidx.core.content.pm.PackageInfoCompat
import com.cytaren.poly.App

object AppInfo {
    /** The app's version code, compared with the remote config's close_ad. */
    val appVersion: Long
        get() = PackageInfoCompat.getLongVersionCode(App.instance.packageManager.getPackageInfo(App.instance.packageName, 0))
}
