// Backend stand-in: a small HTTP server on 127.0.0.1 that serves a data folder and keeps what is
// POSTed to it in memory. It stands in for the distribution, news, editions, list, push, analytics
// and sign-in servers that the app talks to; the sign-in parts answer plainly from users.json.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class BackendServer(val dataDir: File, port: Int) {
    class Request(val method: String, val path: String, val body: String)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every request that carried a body (push registrations, analytics, list changes…). */
    val posted: MutableList<Request> = Collections.synchronizedList(ArrayList())

    /** Every request path, in order. */
    val requested: MutableList<String> = Collections.synchronizedList(ArrayList())

    // list items by "<bearer token> <list id>", so each user has lists of their own
    private val lists = ConcurrentHashMap<String, MutableList<String>>()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, e.toString())
            }
        }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery?.split("&")?.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: emptyMap()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        requested.add(exchange.requestURI.toString())
        if (body.isNotEmpty() || method != "GET") {
            posted.add(Request(method, path, body))
        }
        val parts = path.trim('/').split("/")
        when {
            path == "/search" -> respond(exchange, 200, gson.toJson(mapOf("articles" to search(query["q"].orEmpty()))))
            // an article by its id (links, messages) or by its publisher id (the reader)
            parts[0] == "articles" && parts.size == 2 ->
                articles().firstOrNull { article -> listOf("id", "publisher_id").any { article.get(it)?.asString == parts[1] } }
                    ?.let { respond(exchange, 200, it.toString()) } ?: respond(exchange, 404, "")
            path == "/entitlements" -> respond(exchange, 200, entitlements(method, body, query["token"]))
            path == "/oauth2/token" -> oauth2(exchange, body)
            parts[0] == "lists" && parts.getOrNull(2) == "items" -> list(exchange, method, bearer, parts, body)
            parts[0] == "lists" && parts.getOrNull(2) == "feed" -> {
                // the saved-articles tab: the feed of the articles whose publisher ids are on the user's list
                val ids = lists["$bearer ${parts[1]}"].orEmpty().toList()
                respond(exchange, 200, gson.toJson(mapOf("articles" to articles().filter { it.get("publisher_id")?.asString in ids })))
            }
            parts[0] == "beacons" -> respond(exchange, 200, "")
            parts[0] == "editions" && parts.getOrNull(1) == "packages" -> editionPackage(exchange, bearer, parts[2])
            // bookmarks are asked with the user token that a login link gave
            path == "/bookmarks" ->
                if (bearer?.let { users().has(it) } == true) respond(exchange, 200, File(dataDir, "bookmarks.json").readBytes())
                else respond(exchange, 401, "")
            method == "GET" -> {
                val file = File(dataDir, path.trimStart('/')).canonicalFile
                if (file.isFile && file.path.startsWith(dataDir.canonicalPath)) {
                    respond(exchange, 200, file.readBytes())
                } else {
                    respond(exchange, 404, "")
                }
            }
            else -> respond(exchange, 200, "{}")
        }
    }

    private fun articles() = (File(dataDir, "feeds").listFiles() ?: emptyArray())
        .filter { it.name.endsWith(".json") }
        .flatMap { JsonParser.parseString(it.readText()).asJsonObject.getAsJsonArray("articles") ?: emptyList() }
        .map { it.asJsonObject }

    private fun search(term: String) = articles().filter {
        term.isNotBlank() && it.get("title")?.asString?.contains(term, ignoreCase = true) == true
    }

    private fun users(): JsonObject = JsonParser.parseString(File(dataDir, "users.json").readText()).asJsonObject

    private fun userByJwt(jwt: String?): JsonObject? =
        users().entrySet().map { it.value.asJsonObject }.firstOrNull { jwt != null && it.get("jwt").asString == jwt }

    private fun entitlements(method: String, body: String, queryToken: String?): String {
        val token = if (method == "GET") queryToken else JsonParser.parseString(body).asJsonObject.get("token")
            ?.takeIf { !it.isJsonNull }?.asString
        val user = token?.let { users().getAsJsonObject(it) }
        return gson.toJson(
            mapOf(
                "jwt" to user?.get("jwt")?.asString,
                "entitlements" to (user?.getAsJsonArray("entitlements") ?: emptyList()),
                "analytics" to mapOf("signed_in" to (user != null)),
            ),
        )
    }

    private fun oauth2(exchange: HttpExchange, body: String) {
        val form = body.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // The grant type and any client credentials are ignored here: an authorization code or a
        // refresh token is used directly as a key into users.json, and the refresh token returned
        // is that same value. An OAuth 2.0 token endpoint, by contrast, requires the grant_type
        // parameter and checks the code or token it is given.
        val code = form["code"] ?: form["refresh_token"]
        val user = code?.let { users().getAsJsonObject(it) } ?: return respond(exchange, 400, "{}")
        respond(exchange, 200, gson.toJson(mapOf("access_token" to user.get("jwt").asString, "refresh_token" to code)))
    }

    private fun list(exchange: HttpExchange, method: String, bearer: String?, parts: List<String>, body: String) {
        if (userByJwt(bearer) == null) {
            return respond(exchange, 401, "")
        }
        val items = lists.getOrPut("$bearer ${parts[1]}") { Collections.synchronizedList(ArrayList()) }
        when (method) {
            "POST" -> {
                val id = JsonParser.parseString(body).asJsonObject.get("id").asString
                if (id !in items) items.add(id)
            }
            "DELETE" -> items.remove(parts.getOrNull(3))
        }
        respond(exchange, 200, gson.toJson(mapOf("items" to items.map { mapOf("id" to it) })))
    }

    // A package is served for a free issue, or to a user whose entitlements name the issue's product.
    private fun editionPackage(exchange: HttpExchange, bearer: String?, uuid: String) {
        val feed = JsonParser.parseString(File(dataDir, "editions/feed.json").readText()).asJsonObject
        val issue = feed.getAsJsonArray("issues").map { it.asJsonObject }.firstOrNull { it.get("uuid").asString == uuid }
            ?: return respond(exchange, 404, "")
        if (issue.get("free")?.asBoolean != true) {
            val user = userByJwt(bearer) ?: return respond(exchange, 401, "")
            if (user.getAsJsonArray("entitlements").none { it.asString == issue.get("product_tag").asString }) {
                return respond(exchange, 403, "")
            }
        }
        respond(exchange, 200, issue.toString())
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) = respond(exchange, status, body.toByteArray())

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        /** Starts on the port of the app's `m_distribution_service_endpoint` setting. */
        @JvmStatic
        fun start(dataDir: File, endpoint: String): BackendServer =
            BackendServer(dataDir, java.net.URL(endpoint).port).start()
    }
}
