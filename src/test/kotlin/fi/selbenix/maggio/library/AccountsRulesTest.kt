/*
 * Runs the saved-articles list, the metered paywall, entitlements and push registration against a
 * local HttpServer on a free port, with Robolectric supplying the application. Every request is
 * recorded in calls. The answer function, swapped per test, chooses each response's status and
 * body, and the server stops after each test. Steps that start background work call idleUntil with
 * a condition before asserting.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.bookshelflist.*
import fi.selbenix.maggio.library.entitlements.*
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig
import fi.selbenix.maggio.library.util.LocaleContextHolder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.CountDownLatch

/** The rules under saved articles, login, the paywall and push, against the test's own server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountsRulesTest {
    /**
     * One recorded request. toString leaves out the Authorization header, so assertions on it
     * compare only the method, URI and body.
     */
    private class Call(val method: String, val uri: String, val auth: String?, val body: String) {
        override fun toString() = "$method $uri $body"
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads.
     */
    private val calls: MutableList<Call> = Collections.synchronizedList(ArrayList())

    /**
     * Volatile because the test thread replaces it while the server thread calls it. By default it
     * answers 200 with an empty JSON object.
     */
    @Volatile
    private var answer: (Call) -> Pair<Int, String> = { 200 to "{}" }
    /**
     * Port 0 lets the system choose a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val call = exchange.run { Call(requestMethod, requestURI.toString(), requestHeaders.getFirst("Authorization"), requestBody.readBytes().decodeToString()) }
            calls.add(call)
            val (status, body) = answer(call)
            // A length of -1 means no response body, used for empty answers such as the 401 and
            // the push replies.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val queue = URLDownloadQueue("test", app)

    @After
    fun stopServer() = server.stop(0)

    /**
     * Builds an EntitlementsProvider for /entitlements with the given HTTP method, a fixed token
     * and a permission lambda that returns allowed.
     */
    private fun entitlements(method: String, token: String? = null, allowed: Boolean = true) = EntitlementsProvider(
        EntitlementsEndpoint.create("$base/entitlements", method), UrlAsyncFactory(queue), object : TokenGateway {
            override fun getToken() = token
        }, UserProfilePurchasedProductsGateway, Gson(), EntitlementsAnalyticsDataStore(app, Gson()), { allowed },
    )

    @Test
    fun savedArticlesQueueOperationsAndReportFailures() {
        var jwt: String? = null
        var status = 200
        val items = ArrayList<String>()
        // The fake list server applies POSTs and DELETEs only when it answers 200. It always
        // returns the current items with the chosen status.
        answer = { call ->
            if (status == 200 && call.method == "POST") items.add(JSONObject(call.body).getString("id"))
            if (status == 200 && call.method == "DELETE") items.remove(call.uri.substringAfterLast('/'))
            status to JSONObject().put("items", JSONArray(items.map { JSONObject().put("id", it) })).toString()
        }
        val parser = ListAPIParser(JsonSerialization.default)
        val cache = ListAPICache(File(app.cacheDir, "lists"))
        // A function, so that a second service on the same cache can be built at the end to check
        // what was persisted.
        fun listService() = ListAPIService(
            "saved", 2, ListAPINetworking(ListAPI(base, JsonSerialization.default) { jwt }, URLSingleFactory.make(queue), parser), parser, cache,
        )
        val service = listService()
        val failures = ArrayList<Failure>()
        var pending = 0
        // Failures are collected; every other event is taken as a state update, and its pending
        // count is tracked.
        service.events.subscribe { if (it is Event.ServiceFailure) failures.add(it.error) else pending = (it as Event.StateUpdate).new.pending.size }
        LocaleContextHolder.configure(app, null)
        val saved = SavedArticlesService(service)
        var loginRequests = 0
        saved.loginRequired.subscribe { loginRequests++ }

        // without a user nothing is sent, and a login is asked for
        saved.saveArticle("a")
        idleUntil("the login request") { loginRequests == 1 }
        assertTrue(calls.isEmpty())
        // Drops anything reported for the unsent save, so the failure indices below start fresh.
        failures.clear()

        jwt = "jwt-1"
        // "a" was never saved, so toggling saves it. With "a" and "b" queued, "c" is the operation
        // that gets rejected.
        saved.toggleArticle("a")
        saved.saveArticle("b")
        saved.saveArticle("c")
        assertEquals(setOf("a", "b"), saved.articles.value)
        assertTrue(failures.single() is Failure.TooManyOperations && failures.single().operation == Operation.Add("c"))
        idleUntil("both to be sent") { pending == 0 }
        // Requests go out in order, and each body carries only the id.
        assertEquals(listOf("POST /lists/saved/items {\"id\":\"a\"}", "POST /lists/saved/items {\"id\":\"b\"}"), calls.map { it.toString() })
        assertTrue(calls.all { it.auth == "Bearer jwt-1" })

        status = 500
        // The removal shows at once and is rolled back when the server answers 500.
        saved.toggleArticle("a")
        assertEquals(setOf("b"), saved.articles.value)
        idleUntil("the removal to fail") { failures.size == 2 }
        assertTrue(failures[1] is Failure.ServerError && failures[1].operation == Operation.Delete("a"))
        assertEquals(setOf("a", "b"), saved.articles.value)
        status = 403
        saved.update()
        idleUntil("the login request") { loginRequests == 2 }
        server.stop(0)
        saved.update()
        idleUntil("the network failure") { failures.size == 4 }
        assertTrue(failures[3] is Failure.NetworkError && failures[3].operation == Operation.GetAll)

        // the confirmed list is kept for the next start
        var restored: List<ListItem>? = null
        // A fresh service on the same cache first emits the last confirmed items, without the
        // rolled-back removal.
        listService().events.take(1).subscribe { restored = (it as Event.StateUpdate).new.items }
        assertEquals(listOf(ListItem("a"), ListItem("b")), restored)
    }

    @Test
    fun meteredPaywallCountsFreeArticlesInEachPeriod() {
        // A fixed clock that the paywall reads through the lambda, moved by hand below.
        var now = 1_700_000_000_000L
        val entitlements = entitlements("POST")
        val paywall = NewsPaywall.create(app, NewsPaywallMeterConfig(freeArticles = 2, periodDays = 1), { now }, entitlements)
        fun show(id: String, access: String? = null) = paywall.viewModelForArticle(NewsArticle(id, id, meteredPaywallAccess = access)).blockingGet()
        val meter = ViewModel(meterOverlayFile = "meter_overlay.html")
        val overlay = ViewModel(paywallOverlayFile = "paywall_overlay.html")

        assertEquals(meter, show("a"))
        // Reopening a counted article does not count it again, whatever access value it carries,
        // so one of the two free articles remains.
        assertEquals(meter, show("a", "metered"))
        assertEquals(1, paywall.freeArticlesLeft)
        assertEquals(meter, show("b"))
        // After "a" and "b" the meter is spent, so a new article gets the overlay while "a" is
        // still shown with the meter.
        assertEquals(overlay, show("c"))
        assertEquals(meter, show("a"))
        // "free" skips the paywall, and "no_access" gets the full paywall page whatever the meter
        // says.
        assertEquals(ViewModel(), show("d", "free"))
        assertEquals(ViewModel(paywallFile = "paywall.html"), show("e", "no_access"))
        // One millisecond before the day ends nothing is left. At exactly 86,400,000 ms the meter
        // resets to two, and "c" is counted again.
        now += 86_400_000L - 1
        assertEquals(0, paywall.freeArticlesLeft)
        now += 1
        assertEquals(2, paywall.freeArticlesLeft)
        assertEquals(meter, show("c"))

        // Entitlements from the server give access, which removes every paywall.
        answer = { 200 to """{"jwt": "jwt-1", "entitlements": ["news"]}""" }
        entitlements.refreshEntitlementsIgnoringExpiry()
        idleUntil("the entitlements") { paywall.hasAccess }
        assertEquals(ViewModel(), show("e", "no_access"))
        assertEquals(ViewModel(), show("f"))

        // without a meter, no metered article is free
        val unmetered = NewsPaywall.create(app, null, { now }, entitlements("POST"))
        assertEquals(overlay, unmetered.viewModelForArticle(NewsArticle("g", "g")).blockingGet())
    }

    @Test
    fun entitlementsFollowTheServiceAnswer() {
        val provider = entitlements("get", "token-1")
        val jwts = provider.jwtObservable.test()
        val updates = provider.entitlementsUpdate.test()
        val unauthorized = provider.unauthorizedResponseObservable.test()
        val held = CountDownLatch(1)
        // The answer blocks on the latch, so a second refresh can be requested while the first is
        // still in flight.
        answer = { held.await(); 200 to """{"jwt": "jwt-1", "entitlements": ["news"]}""" }
        assertTrue(provider.refreshEntitlementsIgnoringExpiry())
        idleUntil("the request") { calls.size == 1 }
        // one asked while a refresh runs sends one more request after it; the update follows that one
        assertTrue(provider.refreshEntitlementsIgnoringExpiry())
        held.countDown()
        idleUntil("the answer") { updates.values().size == 1 }
        // The lower-case "get" still sends GET requests, with the token in the query and no body.
        assertEquals(List(2) { "GET /entitlements?token=token-1 " }, calls.map { it.toString() })
        assertEquals(listOf("news"), provider.entitlements)
        provider.refreshEntitlementsIgnoringExpiry()
        idleUntil("the same answer") { updates.values().size == 2 }
        // The JWT stream starts with null, then carries jwt-1; the second identical answer adds no
        // new value.
        assertEquals(listOf(null, "jwt-1"), jwts.values().map { it.value })

        // A 401 still produces an update, plus one unauthorized event.
        answer = { 401 to "" }
        provider.refreshEntitlementsIgnoringExpiry()
        idleUntil("the refusal") { updates.values().size == 3 }
        assertEquals(1, unauthorized.values().size)
        provider.clearEntitlements()
        assertEquals(listOf(null, "jwt-1", null), jwts.values().map { it.value })
        // When the permission lambda returns false, the refresh is refused and returns false.
        assertFalse(entitlements("POST", allowed = false).refreshEntitlementsIgnoringExpiry())
    }

    @Test
    fun pushRegistrationWaitsForAConfigAndRetriesAfterAFailure() {
        var config: PushNotificationsConfiguration? = null
        // The provider is global, and it reads config at each call, so the test can supply one
        // later.
        Provider.pushNotificationConfigProvider = object : IPushNotificationConfigProvider {
            override fun createPushNotificationDataHandler(context: Context) = error("not used")
            override fun getPushNotificationConfig() = config
            override fun getPushNotificationDataKeys() = emptyList<String>()
        }
        NotificationRequestHandler.configure(queue)
        // The first request fails with 503; later ones succeed.
        answer = { (if (calls.size == 1) 503 else 200) to "" }
        NotificationRequestHandler.registerToken(JSONObject().put("token", "push-1"))
        // Without a config, the registration is held back rather than sent.
        assertTrue(calls.isEmpty())
        config = PushNotificationsConfiguration(URL("$base/push"))
        NotificationRequestHandler.sendDeferredRequests()
        idleUntil("the failed registration") { calls.size == 1 }
        // Deferred requests are sent again on each poll until the failed registration goes out a
        // second time.
        idleUntil("the registration to be sent again") { NotificationRequestHandler.sendDeferredRequests(); calls.size == 2 }
        assertEquals("POST /push {\"token\":\"push-1\"}", calls[1].toString())
    }
}
