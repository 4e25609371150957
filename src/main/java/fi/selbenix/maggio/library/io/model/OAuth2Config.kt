package fi.selbenix.maggio.library.io.model

/**
 * Read by Gson, which does not check these non-null types against missing keys.
 */
class OAuth2Config(
    val clientId: String,
    val tokenUrl: String,
    // Editions downloads send the OAuth2 access token.
    val editionsDownloadToken: Boolean,
)
