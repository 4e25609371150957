/*
 * Builds a Single that fetches the ad user token for an AdManager, storing it on the app before
 * emitting it.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource

internal class MaggioStandaloneAppGetUserToken(private val app: MaggioStandaloneApp) : Function1<AdManager, SingleSource<out String>> {
  override fun invoke(manager: AdManager): SingleSource<out String> {
    return Single.create {
      AdsPrivateApi.getUserToken(manager) { maybeToken ->
        maybeToken.applyOrRethrowException { token ->
          app.userToken = token
          it.onSuccess(token)
        }
      }
    }
  }
}
