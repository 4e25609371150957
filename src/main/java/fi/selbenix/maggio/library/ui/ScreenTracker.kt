package fi.selbenix.maggio.library.ui

import java.util.concurrent.CopyOnWriteArrayList

/** Passes the name of the screen now shown to its listeners (analytics). */
class ScreenTracker {

    fun interface Listener {
        fun currentScreenChanged(screen: String)
    }

    /**
     * Copy-on-write, so listeners may be added while others are being notified.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        // Duplicates are kept; a listener added twice hears each change twice.
        listeners.add(listener)
    }

    fun currentScreenChanged(screen: String) {
        listeners.forEach { it.currentScreenChanged(screen) }
    }
}

object ScreenTrackerHolder {
    val screenTracker = ScreenTracker()
}
