/*
 * Refreshes the provider of each tab feed and waits for every update callback. It then caches the
 * articles of all those feeds on an IO thread and reports to the main thread whether all were
 * cached. Without a connection it reports false at once. A provider with no feed adds no articles.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

import java.net.URL

/**
 * Updates the tab feeds and caches all their articles, when asked from the settings.
 */
class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val networking: NewsNetworking,
    private val newsFeedProvider: (URL) -> NewsFeedProviderImpl?,
    private val newsFeedUrls: () -> List<URL>
) {
    /**
     * Call on the main thread; completion gets there whether every article was cached.
     */
    fun start(completion: (Boolean) -> Unit) {
        if (!NetworkStateProvider(context).isInternetConnectionAvailable) {
            return completion(false)
        }
        val providers = newsFeedUrls().mapNotNull(newsFeedProvider)
        val cacheAll = {
            Single.fromCallable { precacheArticles(newsCache, networking, providers.flatMap { it.feed?.articles.orEmpty() }) }
                .subscribeOn(Schedulers.io())
                .observeOn(UiScheduler.scheduler)
                .subscribe({ completion(it) }, { completion(false) })
        }
        // The countdown is a plain local captured by the callbacks, so it relies on them running
        // on the thread that called start. With no providers, caching runs at once over an empty
        // list, which reports true.
        var left = providers.size
        if (left == 0) {
            cacheAll()
        }
        providers.forEach { provider ->
            provider.update {
                left -= 1
                if (left == 0) {
                    cacheAll()
                }
            }
        }
    }
}
