/*
 * Holds a set of listeners and calls feedsUpdated on each of them, on the thread that calls
 * notifyFeedsUpdated. A listener added twice is called once.
 */
package fi.selbenix.maggio.library

import java.util.concurrent.CopyOnWriteArraySet

/** Tells listeners that the news feeds they show were updated. */
object UpdateNewsFeedsNotifier {
    interface UpdateNewsFeedsNotifierListener {
        fun feedsUpdated()
    }

    private val listeners = CopyOnWriteArraySet<UpdateNewsFeedsNotifierListener>()

    fun addListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.remove(listener)
    }

    fun notifyFeedsUpdated() {
        listeners.forEach { it.feedsUpdated() }
    }
}
