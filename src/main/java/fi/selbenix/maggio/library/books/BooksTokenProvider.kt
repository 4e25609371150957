package fi.selbenix.maggio.library.books

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/** Gives the entitlements JWT to the book library. */
class BooksTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    /**
     * Null when there is no entitlements provider or no JWT yet.
     */
    override suspend fun token(): String? = entitlementsProvider?.jwt
}
