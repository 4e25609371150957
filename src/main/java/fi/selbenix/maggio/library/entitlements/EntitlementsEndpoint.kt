package fi.selbenix.maggio.library.entitlements

/**
 * The entitlements service. POST sends the JSON `{"token": <user token>, "purchases": [<product id>]}`,
 * GET sends `?token=<user token>`; the answer is `{"jwt": <JWT or null>, "entitlements": [<name>],
 * "analytics": {…}}`, and HTTP 401 means the token is no longer accepted.
 */
class EntitlementsEndpoint private constructor(val url: String, val method: String) {
    companion object {
        /** Any method other than GET is taken as POST. */
        fun create(url: String, method: String?): EntitlementsEndpoint =
            EntitlementsEndpoint(url, if (method.equals("GET", ignoreCase = true)) "GET" else "POST")
    }
}
