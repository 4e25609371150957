package fi.selbenix.maggio.library.news.cache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The news cache as the settings page shows it: its size, clearing it, and downloading the feeds'
 * articles for offline reading.
 */
class SettingsNewsCache(private val newsCache: NewsCache, private val precacher: ManualNewsOfflinePrecacher) {
    /**
     * The database and file work blocks, so it runs on IO.
     */
    suspend fun sizeInBytes(): Long = withContext(Dispatchers.IO) { newsCache.sizeInBytes() }

    suspend fun clear() = withContext(Dispatchers.IO) { newsCache.clear() }

    /**
     * Call this on the main thread, as ManualNewsOfflinePrecacher.start requires.
     */
    fun downloadForOffline(completion: (Boolean) -> Unit) = precacher.start(completion)
}
