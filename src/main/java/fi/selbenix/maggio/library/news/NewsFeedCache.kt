package fi.selbenix.maggio.library.news

import java.io.File
import java.util.concurrent.Executor

/**
 * The last downloaded JSON of a feed on disk, read back through the feed transformer when no fresh
 * feed can be had.
 */
class NewsFeedCache(
    private val feedUrl: String,
    cacheFolder: String,
    private val fsExecutor: Executor,
    private val feedTransformer: FeedTransformer?,
    private val cacheKey: String
) {
    /**
     * The name is the key's hash in hex: a hash of 255 gives "ff.json", and -1 gives
     * "ffffffff.json". Keys with equal hashes share one file.
     */
    private val file = File(cacheFolder, Integer.toHexString(cacheKey.hashCode()) + ".json")

    val filePath: String
        get() = file.path

    /**
     * The write runs on fsExecutor, so a load that starts before it ends reads the older file.
     */
    fun save(json: String) = fsExecutor.execute {
        file.parentFile?.mkdirs()
        file.writeText(json)
    }

    // Blocks; null while nothing has been saved.
    fun load(): NewsFeed? {
        if (!file.isFile) {
            return null
        }
        val json = file.readText()
        return parseNewsFeed(feedTransformer?.transform(json, cacheKey) ?: json, feedUrl, filePath)
    }
}
