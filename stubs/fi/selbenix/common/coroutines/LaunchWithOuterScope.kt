// Replacement of the outside library fi.selbenix.common: launching a coroutine whose block runs with the outer scope as receiver.
package fi.selbenix.common.coroutines

import fi.selbenix.common.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val logFailure = CoroutineExceptionHandler { _, error -> Log.error(error) }

/**
 * Launches [block] in this scope; coroutines the block starts belong to this outer scope, not to
 * the launched job. A failure is logged.
 */
fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    val outer = this
    return launch(logFailure) { outer.block() }
}

@JvmName("launchWithOuterScopeOf")
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)
