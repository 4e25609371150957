package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/** The user token is the profile's authorization token; null when there is none. */
class DistFreeTokenGateway(private val userProfile: UserProfile) : TokenGateway {
    /**
     * Read on every call, so the token of a new login is used the next time.
     */
    override fun getToken(): String? = userProfile.authorizationToken
}
