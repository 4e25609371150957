package fi.selbenix.maggio.library.ads

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * Registers the ad SDK's banner provider (when the config gives the ad SDK an app id) and keeps
 * the registry's providers told of the privacy consent.
 */
fun configureBannerAdProviders(appConfig: AppConfig?, privacyPolicyConsent: PrivacyPolicyConsentInterface?) {
    val registry = AdViewProviderRegistryHolder.adViewProviderRegistry
    val adManager = Provider.adManager.get()
    // Needs both an app id in the config and an ad manager; otherwise no "richie" provider is
    // registered.
    if (appConfig?.hasRichieAppId() == true && adManager != null) {
        registry.registerAdProvider(RICHIE_AD_PROVIDER, adManager.bannerAdViewProvider)
    }
    if (privacyPolicyConsent != null) {
        privacyPolicyConsent.addListener(registry)
        // The current consent is passed on at once, besides later changes through the listener.
        registry.onPrivacyPolicyChanged(privacyPolicyConsent.iabString, privacyPolicyConsent.usString, privacyPolicyConsent.acceptedKeys)
    }
}

const val RICHIE_AD_PROVIDER = "richie"
