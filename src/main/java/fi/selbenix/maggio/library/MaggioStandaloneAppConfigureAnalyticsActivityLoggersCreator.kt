/*
 * Supplies the current privacy policy consent from Provider as a no-argument function, or null
 * when none is held.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

private object MaggioStandaloneAppConfigureAnalyticsActivityLoggersCreator : Function0<PrivacyPolicyConsentInterface?> {
  override fun invoke(): PrivacyPolicyConsentInterface? = Provider.privacyPolicyConsent.get()
}
