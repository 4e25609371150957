package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.rxjava.Single
import java.net.URL

/** Runs list API requests; each gives the list as the server has it afterwards. */
class ListAPINetworking(
    private val api: ListAPI,
    private val urlSingleFactory: URLSingleFactory,
    private val parser: ListAPIParser,
) {
    class HttpError(val statusCode: Int) : Exception("List API request got HTTP $statusCode")

    /** Without a JWT there is no user list, so it reads as empty. */
    fun getAll(listId: String): Single<List<ListItem>> =
        if (api.headers() == null) Single.just(emptyList()) else send(api.itemsUrl(listId), "GET", null)

    fun add(listId: String, id: String): Single<List<ListItem>> = send(api.itemsUrl(listId), "POST", api.addBody(id))

    fun delete(listId: String, id: String): Single<List<ListItem>> = send(api.itemUrl(listId, id), "DELETE", null)

    private fun send(url: URL, method: String, body: ByteArray?): Single<List<ListItem>> {
        /**
         * Add and delete need a user; without a JWT they fail as 401, which the service reads as
         * needing a login.
         */
        val headers = api.headers() ?: return Single.error(HttpError(401))
        return urlSingleFactory.request(url, method, headers, body).map { response ->
            if (response.statusCode !in 200..299) {
                throw HttpError(response.statusCode)
            }
            parser.parseItems(response.body)
        }
    }
}
