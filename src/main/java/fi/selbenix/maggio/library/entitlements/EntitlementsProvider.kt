/*
 * refreshEntitlementsIgnoringExpiry starts a coroutine that calls fetch until no further refresh
 * was asked for, then publishes the last EntitlementsUpdate. fetch builds a GET or a POST from the
 * endpoint, the user token and the purchased products, and signals a 401 on
 * unauthorizedResponseObservable. On success it saves the analytics and passes the answer to
 * apply. apply sets the entitlements and the analytics, but emits a JWT only when it differs from
 * the current one.
 */
package fi.selbenix.maggio.library.entitlements

import android.net.Uri
import com.google.gson.Gson
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.URL

/**
 * Asks the entitlements service (shapes in [EntitlementsEndpoint]) with the user token and the
 * purchased products, and holds the answer: the JWT, which drives the login state, the entitlement
 * names and the analytics data. Results are published on the main thread.
 */
class EntitlementsProvider(
    private val endpoint: EntitlementsEndpoint,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val productsGateway: UserProfilePurchasedProductsGateway,
    private val gson: Gson,
    private val analyticsDataStore: EntitlementsAnalyticsDataStore,
    private val allowNetworkUpdate: () -> Boolean,
) {
    /**
     * Gson fills this from the answer body; fields that are absent stay null, and fetch replaces
     * them with empty defaults.
     */
    private class Answer(val jwt: String?, val entitlements: List<String>?, val analytics: Map<String, Any>?)

    /**
     * Starts with an empty Optional, so subscribers see "no JWT" at once, before any answer
     * arrives.
     */
    private val jwtSubject = BehaviorSubject.createDefault(Optional<String>(null))
    /**
     * Has no default value: it emits only once analytics exist, which may first come from the
     * store in init.
     */
    private val analyticsSubject = BehaviorSubject.create<Map<String, Any>>()
    private val updateSubject = PublishSubject.create<EntitlementsUpdate>()
    private val unauthorizedSubject = PublishSubject.create<Unit>()
    /**
     * Together with refreshAgain, this merges requests: any number of calls during one fetch lead
     * to exactly one more fetch.
     */
    private var refreshing = false
    private var refreshAgain = false

    init {
        // Restores the saved analytics so that analyticsDataObservable has a value before the
        // first network answer.
        analyticsDataStore.load()?.let { analyticsSubject.onNext(it) }
    }

    val entitlementsUpdate: Observable<EntitlementsUpdate> get() = updateSubject
    val unauthorizedResponseObservable: Observable<Unit> get() = unauthorizedSubject
    val jwtObservable: Observable<Optional<String>> get() = jwtSubject
    val jwt: String? get() = jwtSubject.value?.value
    val analyticsDataObservable: Observable<Map<String, Any>> get() = analyticsSubject
    val analyticsData: Map<String, Any>? get() = analyticsSubject.value
    var entitlements: List<String> = emptyList()
        private set

    /**
     * False when network updates are not allowed. A refresh asked for while one runs sends one more
     * request when the running one ends, and the update is published after that request.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean {
        if (!allowNetworkUpdate()) {
            return false
        }
        if (refreshing) {
            refreshAgain = true
            return true
        }
        refreshing = true
        // For example, a refresh followed by two more calls during its fetch runs fetch twice, and
        // only the update from the second fetch is published.
        Scopes.main.launch {
            var update: EntitlementsUpdate
            do {
                refreshAgain = false
                update = fetch()
            } while (refreshAgain)
            // Cleared before onNext, so a refresh asked for by an update subscriber starts a new
            // run instead of only setting refreshAgain after the loop has ended.
            refreshing = false
            updateSubject.onNext(update)
        }
        return true
    }

    fun clearEntitlements() {
        // The persisted analytics are deleted first, so a restart does not restore them.
        analyticsDataStore.save(null)
        apply(null, emptyList(), emptyMap())
    }

    private suspend fun fetch(): EntitlementsUpdate {
        val token = tokenGateway.getToken()
        try {
            val response = if (endpoint.method == "GET") {
                val uri = Uri.parse(endpoint.url).buildUpon()
                // Without a token, the GET is sent with no token parameter at all.
                if (token != null) {
                    uri.appendQueryParameter("token", token)
                }
                urlAsyncFactory.request(URL(uri.build().toString()))
            } else {
                val body = gson.toJson(mapOf("token" to token, "purchases" to productsGateway.purchasedProducts))
                urlAsyncFactory.request(URL(endpoint.url), "POST", mapOf("Content-Type" to "application/json"), body.toByteArray())
            }
            // A 401 is signalled to listeners and is then still returned as a Failure by the
            // status check below.
            if (response.statusCode == 401) {
                unauthorizedSubject.onNext(Unit)
            }
            if (response.statusCode !in 200..299) {
                return EntitlementsUpdate.Failure(IOException("Entitlements request got HTTP ${response.statusCode}"))
            }
            val answer = gson.fromJson(response.body, Answer::class.java)
            val analytics = answer.analytics ?: emptyMap()
            // A successful answer without analytics saves an empty map, which replaces any data
            // stored before.
            analyticsDataStore.save(analytics)
            apply(answer.jwt, answer.entitlements ?: emptyList(), analytics)
            return EntitlementsUpdate.Success
        } catch (e: Exception) {
            // Network and parsing errors become a Failure result instead of ending the refresh
            // loop.
            return EntitlementsUpdate.Failure(e)
        }
    }

    private fun apply(jwt: String?, entitlements: List<String>, analytics: Map<String, Any>) {
        // The entitlements and the analytics are replaced on every apply, even when the JWT is
        // unchanged.
        this.entitlements = entitlements
        analyticsSubject.onNext(analytics)
        // jwtObservable emits only changes, so its subscribers reload only for another user.
        if (jwt != this.jwt) {
            jwtSubject.onNext(Optional(jwt))
        }
    }
}
