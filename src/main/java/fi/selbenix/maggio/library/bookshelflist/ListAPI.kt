package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri
import kotlinx.serialization.json.Json
import java.net.URL

/**
 * The list API: GET `{baseUrl}/lists/{listId}/items`, POST `{"id": …}` to the same URL to add,
 * DELETE `{baseUrl}/lists/{listId}/items/{id}`; each answers the list as `{"items": [{"id": …}]}`.
 * The JWT goes as `Authorization: Bearer <JWT>`; 401 or 403 means a login is needed.
 */
class ListAPI(
    private val baseUrl: String,
    private val json: Json,
    private val jwtProvider: () -> String?,
) {
    /**
     * A trailing slash on the base is dropped, and list ids are percent-encoded so a slash cannot
     * add a path segment.
     */
    fun itemsUrl(listId: String): URL = URL(baseUrl.trimEnd('/') + "/lists/" + Uri.encode(listId) + "/items")

    /**
     * The item id is encoded the same way, so "a/b" becomes "a%2Fb".
     */
    fun itemUrl(listId: String, id: String): URL = URL(itemsUrl(listId).toString() + "/" + Uri.encode(id))

    fun addBody(id: String): ByteArray = json.encodeToString(ListItem.serializer(), ListItem(id)).toByteArray()

    /** Null without a JWT: there is no user whose list to use. */
    fun headers(): Map<String, String>? =
        jwtProvider()?.let { mapOf("Authorization" to "Bearer $it", "Content-Type" to "application/json") }
}
