// Stand-in for the Google ads bridge (not served here): there is no ads SDK to register a web view with, so it does nothing.
package fi.selbenix.googleads

import android.webkit.WebView

fun WebView.registerWebViewForGoogleAds() {
}
