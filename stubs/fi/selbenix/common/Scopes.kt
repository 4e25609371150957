// Replacement of the outside library fi.selbenix.common: process-wide coroutine scopes.
package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object Scopes {
    /** Main thread; one failing coroutine does not cancel the others. */
    val main: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
