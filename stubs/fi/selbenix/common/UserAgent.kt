// Replacement of the outside library fi.selbenix.common: the app's HTTP user agent.
package fi.selbenix.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object UserAgent {
    /** "<package>/<version> (Android <release>; <model>)", or null when the package info can't be read. */
    fun getUserAgent(context: Context): String? = try {
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        "${context.packageName}/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
