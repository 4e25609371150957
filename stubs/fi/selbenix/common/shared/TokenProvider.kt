// Replacement of the outside library fi.selbenix.common: source of an authorization token.
package fi.selbenix.common.shared

interface TokenProvider {
    /** Null when there is no token. */
    suspend fun token(): String?
}
