/*
 * Runs an OAuth2 session against the config's token endpoint. logIn and refreshAccessToken both go
 * through requestTokens, which POSTs the form and stores the tokens in preferences. Each
 * successful store, and each logOut, sends a signal on credentialsDidChangeFlow.
 * currentAccessToken and getUserName read the stored access token each time.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.util.Base64
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * OAuth2 session with the config's token endpoint: a form POST of `grant_type=authorization_code`
 * (`code`, `client_id`) or `grant_type=refresh_token` (`refresh_token`, `client_id`), answered
 * with `{"access_token": <JWT>, "refresh_token": …}`. Tokens are kept in preferences; the user
 * name is the access token's `name` claim.
 */
class OAuth2LoginManager(
    context: Context,
    private val config: OAuth2Config,
    private val urlAsyncFactory: UrlAsyncFactory,
) {
    private val preferences = context.getSharedPreferences("oauth2_login", Context.MODE_PRIVATE)
    /**
     * tryEmit never suspends. With one buffer slot, a signal is kept for a collector that is still
     * busy; when the slot is full, tryEmit fails and the extra signal is lost.
     */
    private val credentialsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val credentialsDidChangeFlow: SharedFlow<Unit> = credentialsChanged.asSharedFlow()

    val currentAccessToken: String?
        get() = preferences.getString(ACCESS_TOKEN, null)

    /** Exchanges a login link's authorization code; true when tokens were received. */
    suspend fun logIn(authorizationCode: String): Boolean =
        requestTokens("authorization_code", "code" to authorizationCode) != null

    /** Null when there is no session or the refresh failed; a refused refresh ends the session. */
    suspend fun refreshAccessToken(): String? {
        val refreshToken = preferences.getString(REFRESH_TOKEN, null) ?: return null
        return requestTokens("refresh_token", "refresh_token" to refreshToken)
    }

    fun getUserName(): String? {
        // The payload is the second dot-separated part of the JWT; with no token, or a token
        // without a dot, the result is null.
        val payload = currentAccessToken?.split('.')?.getOrNull(1) ?: return null
        return runCatching {
            // Any decode or JSON failure gives null, and a missing or empty name claim also gives
            // null.
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE))).optString("name").ifEmpty { null }
        }.getOrNull()
    }

    fun logOut() {
        // Clears both stored tokens, so refreshAccessToken returns null until the next login.
        preferences.edit().clear().apply()
        credentialsChanged.tryEmit(Unit)
    }

    private suspend fun requestTokens(grantType: String, grant: Pair<String, String>): String? {
        // Only the values are URL-encoded:
        // grant_type=refresh_token&refresh_token=<token>&client_id=<id>.
        val form = listOf("grant_type" to grantType, grant, "client_id" to config.clientId)
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
        try {
            val response = urlAsyncFactory.request(
                URL(config.tokenUrl),
                "POST",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                form.toByteArray(),
            )
            // A 4xx is taken as a refusal and ends the session. This also holds for logIn, so a
            // refused code clears any tokens already stored.
            if (response.statusCode in 400..499) {
                logOut()
                return null
            }
            // Other failures, such as a 500, return null and keep the stored tokens.
            if (response.statusCode !in 200..299) {
                return null
            }
            val tokens = JSONObject(response.body)
            // A missing access_token makes getString throw, which the catch turns into null. When
            // the response has no refresh_token, the stored one is kept.
            preferences.edit()
                .putString(ACCESS_TOKEN, tokens.getString("access_token"))
                .putString(REFRESH_TOKEN, tokens.optString("refresh_token").ifEmpty { preferences.getString(REFRESH_TOKEN, null) })
                .apply()
        } catch (e: Exception) {
            Log.error("OAuth2 token request failed: $e")
            return null
        }
        // Reached only after the tokens are stored; every failure path returns before this.
        credentialsChanged.tryEmit(Unit)
        // apply updates the in-memory preferences at once, so this read gives the token just
        // stored.
        return currentAccessToken
    }

    private companion object {
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
    }
}
