/*
 * Passes launch log messages and completed steps on to every registered listener, acting as a
 * listener itself. The copy-on-write set lets listeners be added or removed while a notification
 * is running, and it ignores duplicates.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import java.util.concurrent.CopyOnWriteArraySet

/** Passes launch messages and completed steps to the registered listeners. */
object MaggioLaunchLogListenerHolder : AppLaunchLogListener {
    private val listeners = CopyOnWriteArraySet<AppLaunchLogListener>()

    fun addAppLaunchLogListener(listener: AppLaunchLogListener) {
        listeners.add(listener)
    }

    fun removeAppLaunchLogListener(listener: AppLaunchLogListener) {
        listeners.remove(listener)
    }

    override fun onLogChanged(message: String) {
        Log.debug("Launch: $message")
        listeners.forEach { it.onLogChanged(message) }
    }

    override fun onStepCompleted(step: Int) {
        listeners.forEach { it.onStepCompleted(step) }
    }
}
