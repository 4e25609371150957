/*
 * Fetches every extra feed URL of the merge configuration and zips the bodies after the given
 * feed, in configuration order. On the given scheduler it then either runs the named asset-pack
 * script's merge function in a fresh JavaScript engine, or appends the extra feeds' articles
 * arrays to the first feed. An error from any fetch fails the zipped Single, and a missing script
 * fails the merge.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single

import org.json.JSONArray
import org.json.JSONObject

import java.net.URL

/**
 * Merges a feed with the feeds its merge configuration names.
 */
class MergeCaller(
    private val configuration: NewsFeedMergeConfiguration,
    private val assetAccess: MergeAssetAccess,
    private val scheduler: Scheduler,
    private val singleFactory: URLSingleFactory
) {
    fun merge(feedJson: String): Single<String> {
        val others = configuration.feedUrls.orEmpty().map { url ->
            singleFactory.request(URL(url)).map { okBody(it, url) }
        }
        // The given feed is element 0 and the others follow in feedUrls order; with no feedUrls
        // the zip holds only this feed.
        return Single.zip(listOf(Single.just(feedJson)) + others) { feeds -> feeds.map { it as String } }
            .observeOn(scheduler)
            .map { merged(it) }
    }

    // The script's merge(feeds) gets the feeds in order, this one first, and returns the merged feed.
    private fun merged(feeds: List<String>): String {
        // Without a script name, the feeds' articles are concatenated instead.
        val scriptName = configuration.script ?: return appended(feeds)
        val script = assetAccess.readText(scriptName) ?: error("No merge script $scriptName in the asset pack")
        val engine = JavaScriptEngine()
        try {
            // The feeds are already JSON, so joining them with commas makes JSON array text, and
            // quote turns it into a JavaScript string literal for JSON.parse. For example, {"a":1}
            // and {"b":2} become the literal "[{\"a\":1},{\"b\":2}]".
            val input = JSONObject.quote(feeds.joinToString(",", "[", "]"))
            return engine.evaluate("$script\nJSON.stringify(merge(JSON.parse($input)));") as String
        } finally {
            // The engine is closed even when evaluation throws.
            engine.close()
        }
    }

    /**
     * The first feed keeps all its other fields, and a feed without an articles array counts as
     * having none. For example, 2 articles then 3 give 5, in feed order.
     */
    private fun appended(feeds: List<String>): String {
        val result = JSONObject(feeds.first())
        val articles = result.optJSONArray("articles") ?: JSONArray()
        feeds.drop(1).forEach { feed ->
            val more = JSONObject(feed).optJSONArray("articles") ?: JSONArray()
            for (i in 0 until more.length()) {
                articles.put(more.get(i))
            }
        }
        return result.put("articles", articles).toString()
    }
}
