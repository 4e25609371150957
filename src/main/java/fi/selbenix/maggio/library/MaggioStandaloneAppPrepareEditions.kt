/*
 * Initializes the standalone editions component and publishes it to Provider only when
 * initialization succeeds.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope

private class MaggioStandaloneAppPrepareEditions(
  private val editionsStandalone: EditionsStandalone,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (editionsStandalone.initialize()) {
      Provider.editionsStandalone.set(editionsStandalone)
    } else {
      // On failure nothing is published, and the exception propagates to the calling coroutine.
      throw Exception("Unable to initialize Editions")
    }
  }
}
