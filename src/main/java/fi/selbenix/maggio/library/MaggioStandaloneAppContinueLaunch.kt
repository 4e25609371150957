/*
 * Exposes the app's continueLaunch call as a function that takes no arguments.
 */
package fi.selbenix.maggio.library

internal class MaggioStandaloneAppContinueLaunch(private val app: MaggioStandaloneApp) : Function0<Unit> {
  override fun invoke() {
    app.continueLaunch()
  }
}
