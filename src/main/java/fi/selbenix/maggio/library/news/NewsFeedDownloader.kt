package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.Executor

/**
 * One update of a feed: downloads it through the queue, merges it when the tab says so, saves it in
 * the cache and hands it over transformed; when that fails, hands over the cached feed, or null.
 */
class NewsFeedDownloader(
    private val downloadQueue: IUrlDownloadQueue,
    private val download: URLDownload,
    private val cache: NewsFeedCache,
    private val listener: (NewsFeed?) -> Unit,
    private val mergeCaller: Single<MergeCaller>?,
    private val mainThreadExecutor: Executor,
    private val feedTransformer: FeedTransformer?,
    private val feedIdentifier: String,
    private val backgroundExecutor: Executor,
    private val fsExecutor: Executor,
    private val authRefreshHandler: AuthRefreshHandler
) {
    /**
     * The listener runs once, on the main thread, with the new feed, the cached feed, or null.
     */
    fun start() {
        val url = download.url
        // Headers are taken when start runs, so refreshed auth headers apply from the next update.
        URLSingleFactory.make(downloadQueue)
            .request(url, headers = authRefreshHandler.headers())
            .map { okBody(it, url.toString()) }
            .flatMap { json -> mergeCaller?.flatMap { it.merge(json) } ?: Single.just(json) }
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { json ->
                val feed = parseNewsFeed(feedTransformer?.transform(json, feedIdentifier) ?: json, url.toString(), cache.filePath)
                // Only a feed that parses replaces the cached one.
                cache.save(json)
                Optional(feed)
            }
            .onErrorResumeNext { error ->
                Log.warn("Feed $url not updated: $error")
                // Any failure above, from the HTTP status, merge, transform or parse, falls back
                // to the cache, read on fsExecutor. Optional carries a null from a cache miss
                // through the Single.
                Single.fromCallable { Optional(cache.load()) }.subscribeOn(Schedulers.from(fsExecutor))
            }
            .observeOn(Schedulers.from(mainThreadExecutor))
            .subscribe({ listener(it.value) }, { listener(null) })
    }
}

/**
 * Only 2xx bodies pass. A 304 or 404, for example, throws and sends the update to the cache
 * fallback.
 */
internal fun okBody(response: UrlAsyncFactory.Response, url: String): String {
    if (response.statusCode !in 200..299) {
        throw IOException("HTTP ${response.statusCode} for $url")
    }
    return response.body
}
