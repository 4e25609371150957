/*
 * Keeps a process-wide map of injection contexts keyed by web view key. It also turns analytics
 * data into a JavaScript statement that assigns richie.injectedClientContext. Every
 * generateMraidInjectionContext overload ends in the map-based one. That one merges article
 * analytics, local news feed ids and any context registered under the given guid. Removing a
 * registered entry fires its onUnloadCallback.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.rxjava.Single

internal object InjectionContextProvider {
    val contexts = mutableMapOf<String, PurchaseFlowViewPresenter.InjectionContext>()

    fun setContext(
        articleContext: Map<String, Any?>,
        webViewKey: String?,
        onUnloadCallback: (String) -> Unit
    ) {
        val feedArticleContext = PurchaseFlowViewPresenter.InjectionContext(
            context = articleContext,
            webViewKey = webViewKey,
            onUnloadCallback = onUnloadCallback
        )
        // webViewKey must be non-null or the !! throws. A repeated key replaces the old entry
        // without calling its unload callback.
        contexts[feedArticleContext.webViewKey!!] = feedArticleContext
    }

    /**
     * Returns true, and calls the unload callback with the key, only when an entry existed.
     */
    fun removeContext(webViewKey: String): Boolean =
        contexts.remove(webViewKey)?.let { removedContext ->
            removedContext.onUnloadCallback(webViewKey)
            true
        } ?: false

    fun removeAllContexts() {
        // Keys are copied into a set first because removeContext changes the map during the loop.
        contexts.keys.toSet().forEach { removeContext(it) }
    }
}

fun generateMraidInjectionContext(injectionContextGuid: String?): Single<String> =
    Single.just(
        generateMraidInjectionContext(
            articleAnalyticsMap = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson().orEmpty(),
            injectionContextGuid = injectionContextGuid
        )
    )

fun generateMraidInjectionContext(
    publisherId: String?,
    contentHash: String?,
    injectionContextGuid: String?
): Single<String> =
    if (publisherId == null) {
        // Without a publisher id there is no article to fetch, so only the aggregator's general
        // analytics are used.
        Single.just(
            generateMraidInjectionContext(
                articleAnalyticsMap = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson().orEmpty(),
                injectionContextGuid = injectionContextGuid
            )
        )
    } else {
        // Takes the first networking instance and fetches the article by publisher id and content
        // hash. It then builds the context from that article, and errors flow out through the
        // Single.
        Provider.newsNetworking.observable
            .firstOrError()
            .flatMap { it.articleFeedArticle(publisherId, contentHash) }
            .map {
                generateMraidInjectionContext(
                    articleAnalyticsMap = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(it.article).orEmpty(),
                    injectionContextGuid = injectionContextGuid
                )
            }
    }

fun generateMraidInjectionContext(
    article: NewsArticleFeedArticle,
    injectionContextGuid: String?
): String =
    generateMraidInjectionContext(
        articleAnalyticsMap = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(article).orEmpty(),
        injectionContextGuid = injectionContextGuid
    )

fun generateMraidInjectionContext(
    articleAnalyticsMap: Map<String, Any?>,
    injectionContextGuid: String?
): String {
    // Works on a copy, so the caller's map is unchanged. For example, {"article": X, "k": 1}
    // becomes {"article": {"article": X}, "k": 1, "richie_local_news_ids": [...]}. this["article"]
    // is read before put replaces it, and a missing key nests null.
    articleAnalyticsMap.toMutableMap()
        .apply {
            // Nest the article data under its own "article" key
            put("article", mutableMapOf("article" to this["article"]))

            // Attach locally saved news feed id's
            val localNewsFeeds = Provider.localNewsFeedIdListManager.get()
            // A missing manager still yields the key, with an empty array.
            put("richie_local_news_ids", localNewsFeeds?.ids ?: emptyArray<String>())

            // Attach the registered injection context data
            injectionContextGuid?.let { key ->
                InjectionContextProvider.contexts[key]?.context?.let { putAll(it) }
            }
        }
        .let {
            // Registered context values are merged last, so they overwrite keys with the same
            // name. The string form of AnalyticsJsonWrapper becomes the right-hand side of the
            // assignment.
            return "richie.injectedClientContext = ${AnalyticsJsonWrapper(it)}"
        }
}
