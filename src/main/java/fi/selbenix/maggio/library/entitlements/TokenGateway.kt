package fi.selbenix.maggio.library.entitlements

/** Gives the user token that entitlements requests and analytics identify the user with. */
interface TokenGateway {
    /**
     * Null when there is no user token to give.
     */
    fun getToken(): String?
}
