/*
 * Reacts to privacy policy consent changes by setting an opt-out attribute on library analytics.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

class MaggioStandaloneAppConfigureAnalyticsListener : PrivacyPolicyConsentListener {
  override fun onPrivacyPolicyChanged(
    iabString: String,
    usString: String,
    acceptedKeys: List<String>,
  ) {
    // An empty acceptedKeys list sets CCPAOptOut to true, and any accepted key sets it false; both
    // consent strings are ignored here.
    LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to acceptedKeys.isEmpty()))
  }
}
