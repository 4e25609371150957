/*
 * Fetches the current JWT by resolving the entitlements provider, yielding null when no provider
 * is available.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

private class MaggioStandaloneAppJwtFetcher(
  private val entitlementsProvider : ProviderSingleOptionalWrapper<EntitlementsProvider>,
) : suspend () -> String? {
  override suspend fun invoke(): String? {
    val provider = entitlementsProvider.get()
    return provider?.jwt
  }
}
