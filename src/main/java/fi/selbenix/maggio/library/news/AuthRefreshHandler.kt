package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthRefreshMode

/**
 * The Authorization header of a feed request: the entitlements JWT or the OAuth2 access token, as
 * the feed's configuration says; none while there is no token.
 */
class AuthRefreshHandler(
    private val mode: AuthRefreshMode,
    private val factory: NewsFeedProviderFactory
) {
    fun headers(): Map<String, String> {
        val token = when (mode) {
            AuthRefreshMode.NoAuthorization -> null
            AuthRefreshMode.Entitlements -> factory.entitlementsProvider?.jwt
            AuthRefreshMode.OAuth2 -> factory.oAuth2LoginManager?.currentAccessToken
        } ?: return emptyMap()
        // Token abc gives "Authorization: Bearer abc".
        return mapOf("Authorization" to "Bearer $token")
    }
}
