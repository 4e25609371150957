package fi.selbenix.maggio.library.io

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile

/**
 * The token that authorizes the user's app data requests (e.g. bookmarks): the one a login link
 * gave, else this installation's authorization identifier.
 */
@Suppress("UNUSED_PARAMETER")
class AuthorizationTokenRefresher(
    appdataNetworking: AppdataNetworking,
    private val userProfile: UserProfile,
    private val authorizationIdentifier: () -> String,
) {
    /**
     * The login link's token wins. Otherwise the installation identifier is used, so null is never
     * returned.
     */
    suspend fun token(): String? = userProfile.authorizationToken ?: authorizationIdentifier()
}
