// Replacement of the outside library fi.selbenix.common: the app's addition to web view user agents.
package fi.selbenix.common.webview

import android.content.Context

object CustomWebViewUserAgentHolder {
    /** "<app name>/<version> (<build>)", appended to a web view's own user agent. */
    var userAgentSuffix: String? = null
        private set

    fun configureCustomWebViewUserAgent(context: Context, buildNumber: String, appName: String, versionNumber: String) {
        userAgentSuffix = "${appName.replace(' ', '_')}/$versionNumber ($buildNumber)"
    }
}
