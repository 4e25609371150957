/*
 * Counts overlapping remote updates, so the flag stays true until the last running update
 * finishes; each start needs one matching finish.
 */
package fi.selbenix.maggio.library.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicInteger

/** Counts the remote data updates running; [updating] is true while any runs. */
class RemoteDataUpdateCoordinator {
    private val running = AtomicInteger()
    private val mutableUpdating = MutableStateFlow(false)
    val updating: StateFlow<Boolean> = mutableUpdating

    fun onStartedUpdatingData() {
        mutableUpdating.value = running.incrementAndGet() > 0
    }

    fun onFinishedUpdatingData() {
        // Clamped at zero, so with a count of 0 an extra finish leaves 0, and a later start still
        // gives 1 and true.
        mutableUpdating.value = running.updateAndGet { maxOf(it - 1, 0) } > 0
    }
}

object RemoteDataUpdateCoordinatorHolder {
    val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
}
