package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers

import java.net.URL

/**
 * Caches the offline-enabled articles of the tab feeds each time they have been updated, while
 * there is a network.
 */
class NewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    val newsFeedUrls: List<URL>,
    private val networking: NewsNetworking,
    private val updatesObserver: NewsFeedsUpdatesObserver,
    private val completion: () -> Unit
) {
    private var disposable: Disposable? = null

    fun start() {
        // Moves to io because precacheArticles blocks. completion runs on io, and only when there
        // was a network.
        disposable = updatesObserver.updatedFeeds
            .observeOn(Schedulers.io())
            .subscribe { feeds ->
                if (NetworkStateProvider(context).isInternetConnectionAvailable) {
                    precacheArticles(newsCache, networking, feeds.flatMap { it.articles }.filter { it.offlineEnabled })
                    completion()
                }
            }
    }

    /**
     * Safe to call before start, because the disposable is still null then.
     */
    fun stop() {
        disposable?.dispose()
    }
}

/**
 * Caches the articles that the cache lacks; blocks, and returns whether all of them are cached.
 */
internal fun precacheArticles(newsCache: NewsCache, networking: NewsNetworking, articles: List<NewsArticle>): Boolean =
    articles.map { article ->
        runCatching {
            // Already cached articles are skipped and count as successes.
            if (newsCache.article(article.publisherId, article.contentHash) == null) {
                networking.precache(article)
            }
        }.onFailure { Log.warn("Could not cache article ${article.publisherId}: $it") }.isSuccess
    }.all { it }
