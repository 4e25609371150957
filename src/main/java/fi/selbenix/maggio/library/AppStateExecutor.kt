/*
 * Queues runnables until MaggioStandalone reports OK. It registers itself as a listener when the
 * first runnable is queued, then runs the queue in order on the thread that reported the change.
 * Once the state is OK, execute runs each command at once on the caller's thread.
 */
package fi.selbenix.maggio.library

import java.util.concurrent.Executor

/** Runs tasks once the app has launched (state OK); tasks given earlier wait for it. */
class AppStateExecutor : Executor, MaggioStandalone.AppStateListener {
    private val pending = ArrayList<Runnable>()

    override fun execute(command: Runnable) {
        synchronized(pending) {
            if (MaggioStandalone.state != AppState.OK) {
                if (pending.isEmpty()) MaggioStandalone.addAppStateListener(this)
                pending.add(command)
                return
            }
        }
        command.run()
    }

    override fun onAppStateChanged(state: AppState, message: String?) {
        if (state != AppState.OK) return
        MaggioStandalone.removeAppStateListener(this)
        val tasks = synchronized(pending) { pending.toList().also { pending.clear() } }
        tasks.forEach { it.run() }
    }
}
