/*
 * Keeps a map of ad providers keyed by id and forwards consent strings and the current Android
 * context to each provider already registered. Ad views are built by looking up the provider id. A
 * later context update only reaches providers present at that moment.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context

import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

class AdViewProviderRegistry : PrivacyPolicyConsentListener {
    private var context: Context? = null
    private val registeredAdProviders: MutableMap<String, AdViewProvider> = mutableMapOf()

    /**
     * Gives null when no provider is registered under that id, as well as whenever the provider
     * itself returns null.
     */
    fun createAdView(adProvider: String, adData: String, width: Int, height: Int): AdViewContainer? = registeredAdProviders[adProvider]?.createAdView(adData, width, height)

    // PrivacyPolicyConsentListener

    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        registeredAdProviders.values.forEach { adProvider ->
            adProvider.setIabConsentString(iabString)
            adProvider.setUsPrivacyConsentString(usString)
        }
    }

    // AdViewProviderRegistry

    fun registerAdProvider(id: String, provider: AdViewProvider) {
        // The first provider for an id wins; a second registration is only logged and dropped.
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")
            return
        }
        registeredAdProviders[id] = provider
    }

    /**
     * Updates context if either:
     * - caller's context matches current context
     * - new context is not null
     *
     * This is to ensure that only the most-recently-created activities are able to clear their contexts.
     */
    fun updateContext(currentContext: Context, context: Context?) {
        // Example: activity A sets context A, then activity B sets B. A clearing with null passes
        // currentContext A, which differs from B, so B stays. B clearing with null succeeds.
        if (currentContext != this.context && context == null) return
        this.context = context
        registeredAdProviders.values.forEach { adProvider ->
            adProvider.setContext(this.context)
        }
    }
}
