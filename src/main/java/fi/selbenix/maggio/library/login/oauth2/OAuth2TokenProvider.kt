package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.shared.TokenProvider

/** Gives the OAuth2 access token when the config lets editions downloads send it. */
class OAuth2TokenProvider(
    private val editionsDownloadToken: Boolean,
    private val loginManager: OAuth2LoginManager,
) : TokenProvider {
    /**
     * Null when the config keeps the token out of editions downloads, even while logged in.
     */
    override suspend fun token(): String? = if (editionsDownloadToken) loginManager.currentAccessToken else null
}
