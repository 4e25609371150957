/*
 * Collects installation and user details for support and debugging. Callers update the mutable
 * values through the setters, since the properties are read-only from outside; the app name and
 * version are read on each access.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.standalone.BuildConfig

/** What the app knows about this installation and user, for support and debugging. */
class AppDebugInfoProvider(private val contextProvider: () -> Context, val userAgent: String, val appSetId: String) {
    var accessLevelAnalytics: AccessLevelAnalytics? = null
        private set
    var signedIn = false
        private set
    var userToken: String? = null
        private set

    /**
     * contextProvider is called on every read, so the label comes from the context current at that
     * time.
     */
    val appName: String get() = contextProvider().run { applicationInfo.loadLabel(packageManager).toString() }
    val versionNumber: String get() = BuildConfig.VERSION_NAME

    fun setAccessLevelAnalytics(value: AccessLevelAnalytics?) { accessLevelAnalytics = value }

    fun setSignedIn(value: Boolean) { signedIn = value }

    /**
     * Only accepts a non-null token, so once set the token can't be cleared to null here.
     */
    fun setUserToken(value: String) { userToken = value }
}
