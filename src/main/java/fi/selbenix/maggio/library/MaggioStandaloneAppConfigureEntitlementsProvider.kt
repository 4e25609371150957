/*
 * Forces a logout when invoked, serving as the handler for an entitlements update that got HTTP
 * 401.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.ui.LogOutInteractor

private object MaggioStandaloneAppConfigureEntitlementsProvider : Function1<Unit, Unit> {
  override fun invoke(unit: Unit) {
    LogOutInteractor().logOut(true)
    Log.debug { "Force logout because entitlements update got HTTP 401" }
  }
}
