/*
 * Exposes the app's startAppConfigSync call as a function that takes no arguments.
 */
package fi.selbenix.maggio.library

private class MaggioStandaloneAppStartAppConfigSync(private val app: MaggioStandaloneApp) : Function0<Unit> {
  override fun invoke() {
    app.startAppConfigSync()
  }
}
