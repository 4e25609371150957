package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/** Gives the entitlements JWT as the edition download token. */
class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    /**
     * Null when no entitlements provider exists or no JWT has arrived.
     */
    override suspend fun token(): String? = entitlementsProvider?.jwt
}
