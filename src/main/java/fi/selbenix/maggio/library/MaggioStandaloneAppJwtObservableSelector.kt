/*
 * Selects the JWT stream of an optional entitlements provider.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.rxjava.ObservableSource

private object MaggioStandaloneAppJwtObservableSelector : Function1<Optional<EntitlementsProvider>?, ObservableSource<out Optional<String>>> {
  override fun invoke(maybeContainer: Optional<EntitlementsProvider>?): ObservableSource<out Optional<String>> {
    // Both a null container and an empty Optional reach the throw rather than yielding an empty
    // stream.
    return maybeContainer?.value?.jwtObservable
      ?: throw Exception("no provider available")
  }
}
