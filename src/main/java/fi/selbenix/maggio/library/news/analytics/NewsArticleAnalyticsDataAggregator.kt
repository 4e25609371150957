/*
 * Assembles analytics context maps from global providers: entitlements, the user token and
 * privacy-consent fields. The overloads that take article and tab data build this base map first
 * and then add "article" and "section" entries. A companion field holds one shared instance that
 * other code can set.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

/**
 * analyticsContext, the provider entry point, returns only the base map, with no article or
 * section keys.
 */
public class NewsArticleAnalyticsDataAggregator(private val userTokenGateway: TokenGateway) : AnalyticsContextProvider {

    override fun analyticsContext(): Map<String, Any?> = analyticsContextJson()

    public fun analyticsContextJson(
        article: NewsArticleFeedArticle,
    ): MutableMap<String, Any?> {
        val articleData = analyticsDataFromArticle(article)
        // Passing a null tab config makes "section" present with a null value.
        return analyticsContextJson(articleData?.toMutableMap(), null)
    }

    public fun analyticsContextJson(
        articleData: Map<*, *>?,
        tabConfig: TabConfiguration?,
    ): MutableMap<String, Any?> {
        val sectionData = analyticsSectionDataFromTabConfig(tabConfig)?.toMutableMap()
        // "article" and "section" are always written, so consumers see both keys even when their
        // values are null.
        return analyticsContextJson().also {
            it["article"] = articleData
            it["section"] = sectionData
        }
    }

    public fun analyticsContextJson(): MutableMap<String, Any?> {
        val contextMap = hashMapOf<String, Any?>()
        // Consent is read anew on each call; with no consent object, the key list is empty and the
        // consent flag becomes false.
        val consentedKeys = privacyPolicyConsent?.acceptedKeys ?: listOf()
        // The entitlements key is added only when the provider returns a value, and null
        // analyticsData becomes an empty map.
        Provider.entitlementsProvider.get()?.let { contextMap["entitlements"] = it.analyticsData ?: hashMapOf<String, Any>() }
        contextMap["richie_user_token"] = userTokenGateway.getToken()
        contextMap["privacy_policy_consent"] = consentedKeys.isNotEmpty()
        contextMap["privacy_policy_consent_keys"] = consentedKeys
        // Missing consent strings become empty strings rather than nulls.
        contextMap["iab_tc_string"] = privacyPolicyConsent?.iabString ?: ""
        contextMap["us_tc_string"] = privacyPolicyConsent?.usString ?: ""

        return contextMap
    }

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?
        get() = Provider.privacyPolicyConsent.get()

    public companion object {
        // Stays null until something assigns it; nothing in this class assigns it.
        public var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }
}
