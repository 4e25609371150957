package fi.selbenix.maggio.library.bookmarks

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The user's edition bookmarks, kept at [url] for the authorization token of [authRefresher]. */
class BookmarksProvider(
    private val url: String,
    private val authRefresher: AuthorizationTokenRefresher,
) {
    private val mutableBookmarks = MutableStateFlow<List<Bookmark>>(emptyList())
    val bookmarks: StateFlow<List<Bookmark>> = mutableBookmarks.asStateFlow()

    /**
     * GETs `{"bookmarks": [{"edition_uuid", "article_id" (optional), "description",
     * "thumbnail_url" (optional)}]}` with the token as Bearer; a failure keeps the current list.
     */
    suspend fun load() {
        try {
            val token = authRefresher.token()
            mutableBookmarks.value = withContext(Dispatchers.IO) {
                val connection = URL(url).openConnection() as HttpURLConnection
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                val items = try {
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONArray("bookmarks")
                } finally {
                    connection.disconnect()
                }
                List(items.length()) { i ->
                    val item = items.getJSONObject(i)
                    Bookmark(
                        UUID.fromString(item.getString("edition_uuid")),
                        if (item.has("article_id")) item.getInt("article_id") else null,
                        item.getString("description"),
                        item.optString("thumbnail_url").ifEmpty { null },
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.warn("Could not load bookmarks: $e")
        }
    }
}
