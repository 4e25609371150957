/*
 * Keeps article JSON and downloaded images in SQLite for offline reading. Articles are keyed by
 * publisher id and content hash, and images by URL, with their bytes in files under the assets
 * folder. Every row stamps saved_at, so removeEntries can drop old rows and their files. create
 * must run before the other calls, since it makes both tables and the folder. vacuumNewsCache runs
 * that pruning at most once a day for rows older than a week.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.ExecutorPool
import fi.selbenix.maggio.library.Provider

import java.io.File
import java.util.UUID

/**
 * Remote articles (their JSON, by publisher id and content hash) and images (by URL) kept for
 * offline use.
 */
class NewsCache(private val database: NewsCacheDatabase) {
    class CachedAsset(val file: File)

    private val db
        get() = database.database

    fun create() {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS articles (publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, " +
                "json TEXT NOT NULL, saved_at INTEGER NOT NULL, PRIMARY KEY (publisher_id, content_hash))"
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS assets (url TEXT PRIMARY KEY, file_name TEXT NOT NULL, saved_at INTEGER NOT NULL)")
        database.assetsDir.mkdirs()
    }

    // A missing content hash is kept as "".
    fun article(publisherId: String, contentHash: String?): String? =
        db.rawQuery("SELECT json FROM articles WHERE publisher_id = ? AND content_hash = ?", arrayOf(publisherId, contentHash.orEmpty()))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Replaces any row with the same publisher id and hash, which renews its saved_at.
     */
    fun putArticle(publisherId: String, contentHash: String?, json: String) {
        db.execSQL(
            "INSERT OR REPLACE INTO articles VALUES (?, ?, ?, ?)",
            arrayOf(publisherId, contentHash.orEmpty(), json, System.currentTimeMillis())
        )
    }

    /**
     * Null when no row names the URL, or when the row's file no longer exists on disk.
     */
    fun cachedAsset(url: String): CachedAsset? =
        db.rawQuery("SELECT file_name FROM assets WHERE url = ?", arrayOf(url))
            .use { if (it.moveToFirst()) CachedAsset(File(database.assetsDir, it.getString(0))) else null }
            ?.takeIf { it.file.isFile }

    fun putAsset(url: String, bytes: ByteArray): CachedAsset {
        // Each stored image gets a random file name, so the URL itself never becomes a path.
        val file = File(database.assetsDir, UUID.randomUUID().toString())
        file.writeBytes(bytes)
        db.execSQL("INSERT OR REPLACE INTO assets VALUES (?, ?, ?)", arrayOf(url, file.name, System.currentTimeMillis()))
        return CachedAsset(file)
    }

    fun sizeInBytes(): Long = database.sizeInBytes()

    fun clear() = removeEntries(Long.MAX_VALUE)

    /**
     * Deletes the files first, while their rows still name them, and then the rows. savedBefore is
     * in epoch milliseconds, for example now minus seven days.
     */
    fun removeEntries(savedBefore: Long) {
        db.rawQuery("SELECT file_name FROM assets WHERE saved_at < ?", arrayOf(savedBefore.toString())).use {
            while (it.moveToNext()) {
                File(database.assetsDir, it.getString(0)).delete()
            }
        }
        db.execSQL("DELETE FROM assets WHERE saved_at < ?", arrayOf(savedBefore))
        db.execSQL("DELETE FROM articles WHERE saved_at < ?", arrayOf(savedBefore))
        // VACUUM rebuilds the database file so that freed space shrinks it, which sizeInBytes then
        // reflects.
        db.execSQL("VACUUM")
    }
}

// The longer side of the screen, the largest size worth caching an image at.
fun maxScreenSizeForNewsCache(context: Context): Int =
    context.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

private const val LAST_VACUUM_KEY = "news_cache_last_vacuum"
private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

/**
 * At most once a day, drops the entries cached over a week ago and compacts the database.
 */
fun vacuumNewsCache(preferences: SharedPreferences) {
    val now = System.currentTimeMillis()
    // A missing key reads as 0, so the first call passes this check.
    if (now - preferences.getLong(LAST_VACUUM_KEY, 0L) < DAY_MILLIS) {
        return
    }
    val newsCache = Provider.newsCache.get() ?: return
    // The time is stored before the work is queued, so calls within the next day return early even
    // while pruning still runs.
    preferences.edit().putLong(LAST_VACUUM_KEY, now).apply()
    ExecutorPool.fsExecutor.execute { newsCache.removeEntries(now - 7 * DAY_MILLIS) }
}
