/*
 * Loads the user's bookmarks over HTTP and publishes them as a StateFlow that starts empty. load
 * reads the token, sends the GET, checks the status and parses every item before it assigns
 * anything, so a failure at any step leaves the previous list in place.
 */
package fi.selbenix.maggio.library.bookmarks

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** The user's edition bookmarks, kept at [url] for the authorization token of [authRefresher]. */
class BookmarksProvider(
    private val url: String,
    private val authRefresher: AuthorizationTokenRefresher,
    private val urlAsyncFactory: UrlAsyncFactory,
) {
    /**
     * Only load writes this; readers get the read-only bookmarks view of it.
     */
    private val mutableBookmarks = MutableStateFlow<List<Bookmark>>(emptyList())
    val bookmarks: StateFlow<List<Bookmark>> = mutableBookmarks.asStateFlow()

    /**
     * GETs `{"bookmarks": [{"edition_uuid", "article_id" (optional), "description",
     * "thumbnail_url" (optional)}]}` with the token as Bearer; a failure keeps the current list.
     */
    suspend fun load() {
        try {
            // Without a token, no Authorization header is sent at all.
            val headers = authRefresher.token()?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()
            val response = urlAsyncFactory.request(URL(url), headers = headers)
            // A status outside 2xx throws IllegalStateException, which the generic catch below
            // logs.
            check(response.statusCode in 200..299) { "HTTP ${response.statusCode}" }
            val items = JSONObject(response.body).getJSONArray("bookmarks")
            // One bad item, such as a malformed UUID or a missing description, throws and discards
            // the whole batch, not just that item.
            mutableBookmarks.value = List(items.length()) { i ->
                val item = items.getJSONObject(i)
                Bookmark(
                    UUID.fromString(item.getString("edition_uuid")),
                    if (item.has("article_id")) item.getInt("article_id") else null,
                    item.getString("description"),
                    item.optString("thumbnail_url").ifEmpty { null },
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the calling coroutine still stops; the generic
            // catch below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            Log.warn("Could not load bookmarks: $e")
        }
    }
}
