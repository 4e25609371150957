/*
 * Pushes each received JWT into a shared flow, emitting its value, or null when the Optional is
 * empty.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

private class MaggioStandaloneAppTokenEmitter(
  private val tokenFlow: MutableSharedFlow<String?>,
) : Function1<Optional<String>, Unit> {
  override fun invoke(maybeJwt: Optional<String>) {
    // Emit suspends, so it runs in a launched coroutine and invoke returns before emission
    // completes.
    Scopes.main.launch {
      tokenFlow.emit(maybeJwt.value)
    }
  }
}
