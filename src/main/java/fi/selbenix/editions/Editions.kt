package fi.selbenix.editions

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.DataStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The editions store: a SQLite database of the editions feed and a folder of downloaded edition
 * packages, both under the configured storage.
 */
class Editions(
    appid: String,
    tokenProvider: TokenProvider,
    editionsAnalytics: EditionsScreenIdUpdatingAnalytics,
    private val application: Application,
    adManager: AdManager,
    private val configuration: EditionsConfiguration,
    appdataClient: AppdataNetworking,
) {
    private val urlAsyncFactory = UrlAsyncFactory(appdataClient)

    /**
     * Recomputed on each access; null when the configured storage is unavailable.
     */
    private val directory: File?
        get() = DataStorage.storageDir(application, configuration.storageOption)?.let { File(it, "editions") }

    /**
     * Written on an IO thread by initialize and read from other threads.
     */
    @Volatile
    private var editionProvider: EditionProvider? = null

    val editionPresenter = EditionPresenter(application)

    // One object both lists and manages the downloaded editions.
    val downloadedEditionsManager = DownloadedEditionsManager(
        { directory?.let { File(it, "packages") } },
        tokenProvider,
    ) { id -> editionProvider?.packageUrl(id) }
    /**
     * The same object under a second name.
     */
    val downloadedEditionsProvider: DownloadedEditionsManager get() = downloadedEditionsManager

    /** Null until [initialize] has opened the store. */
    fun getEditionProvider(): EditionProvider? = editionProvider

    /**
     * A call after a successful one does nothing and still reports true.
     */
    fun initialize(callback: (Boolean) -> Unit) = runReporting(callback) {
        if (editionProvider == null) {
            // With no storage, the callback gets false.
            val dir = checkNotNull(directory) { "No storage for editions" }
            dir.mkdirs()
            // The database is editions/editions.db and the packages are in editions/packages.
            editionProvider = EditionProvider(SQLiteDatabase.openOrCreateDatabase(File(dir, "editions.db"), null))
        }
    }

    /** Downloads the editions feed that the app config names and stores its issues. */
    fun updateFeed(callback: (Boolean) -> Unit) = runReporting(callback) {
        // initialize must have succeeded first.
        val provider = checkNotNull(editionProvider) { "Editions is not initialized" }
        val url = checkNotNull(Provider.userProfile.appConfig?.editionsFeedUrl) { "No editions feed in the app config" }
        val response = urlAsyncFactory.request(URL(url))
        // Any status outside 2xx fails the update and leaves the stored editions as they were.
        check(response.statusCode in 200..299) { "HTTP ${response.statusCode} for the editions feed" }
        provider.store(JSONObject(response.body).getJSONArray("issues"))
    }

    // Runs block off the main thread and reports on the main thread whether it succeeded.
    private fun runReporting(callback: (Boolean) -> Unit, block: suspend () -> Unit) {
        Scopes.main.launch {
            val success = try {
                withContext(Dispatchers.IO) { block() }
                true
            } catch (e: Exception) {
                Log.error("Editions: $e")
                false
            }
            callback(success)
        }
    }
}
