/*
 * Fetches single remote articles by publisher id over Cronet, reading through an optional news
 * cache, and prefetches articles with their images for offline reading. Both articleFeedArticle
 * and precache go through feedArticle, which takes cached JSON when there is some, or downloads
 * and caches it. It then applies the feed transformer and parses the result into a map. precache
 * also downloads list and gallery images not yet cached and downscales them to the screen size
 * before storing them.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.gson.reflect.TypeToken

import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

import org.chromium.net.CronetEngine

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// A remote article is the JSON of one article at {remoteArticlesDownloadBaseUrl}/{publisherId}.
internal fun remoteArticleUrl(baseUrl: URL, publisherId: String): URL =
    URL(baseUrl.toString().trimEnd('/') + "/" + URLEncoder.encode(publisherId, "UTF-8"))

/**
 * Fetches remote articles, from the news cache when it holds them, and caches articles for
 * offline use.
 */
class NewsNetworking(
    private val connectionProvider: CronetConnectionProvider,
    private val feedTransformer: FeedTransformer?,
    private val remoteArticlesDownloadBaseUrl: URL,
    private val newsCache: NewsCache?,
    private val maxScreenSize: () -> Int
) {
    // Reads a whole response body and throws IOException for any non-2xx status; the connection is
    // disconnected whether reading succeeds or fails.
    class CronetConnectionProvider(private val engine: CronetEngine) {
        fun read(url: URL): ByteArray {
            val connection = engine.openConnection(url) as HttpURLConnection
            try {
                if (connection.responseCode !in 200..299) {
                    throw IOException("HTTP ${connection.responseCode} for $url")
                }
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
    }

    fun articleFeedArticle(article: NewsArticle): Single<NewsNetworkingArticleData> =
        articleFeedArticle(article.publisherId, article.contentHash)

    // Runs the blocking fetch on the IO scheduler and delivers the result on the UI scheduler.
    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> =
        Single.fromCallable { NewsNetworkingArticleData(feedArticle(publisherId, contentHash)) }
            .subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)

    /**
     * Caches the article and its images; blocks, so it runs off the main thread.
     */
    fun precache(article: NewsArticle) {
        feedArticle(article.publisherId, article.contentHash)
        val imageUrls = listOfNotNull(article.listImageUrl) +
            article.photoGalleries.orEmpty().flatten().mapNotNull { it.url }
        imageUrls.forEach { url ->
            if (newsCache != null && newsCache.cachedAsset(url) == null) {
                newsCache.putAsset(url, scaledImage(connectionProvider.read(URL(url))))
            }
        }
    }

    // The cache keeps the article as downloaded; the transformer runs on each read.
    private fun feedArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle {
        // Both the cache lookup and the cache write are keyed by publisherId and contentHash;
        // downloaded bytes are decoded as UTF-8.
        val json = newsCache?.article(publisherId, contentHash)
            ?: String(connectionProvider.read(remoteArticleUrl(remoteArticlesDownloadBaseUrl, publisherId)))
                .also { newsCache?.putArticle(publisherId, contentHash, it) }
        val transformed = feedTransformer?.transformArticle(json) ?: json
        return NewsArticleFeedArticle(newsGson.fromJson(transformed, object : TypeToken<Map<String, Any>>() {}.type))
    }

    // Images larger than the screen are halved until they fit it; what doesn't decode is kept as is.
    private fun scaledImage(bytes: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val maxSize = maxScreenSize().coerceAtLeast(1)
        var sampleSize = 1
        // With a 4000 px longest side and maxSize 1080: 4000/2 = 2000 ≥ 1080 gives 2, then 4000/4
        // = 1000 < 1080 stops, so the image decodes at 2000 px. Bytes that fail bounds decoding
        // report a width of -1, the loop doesn't run and the bytes are kept.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2
        }
        if (sampleSize == 1) {
            return bytes
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return bytes
        // Re-encodes as JPEG at quality 90 whatever the source format was, so any transparency is
        // lost.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
