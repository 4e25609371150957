package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder

/** Editions events are screens of the reader: each makes the screen current before it is logged. */
class EditionsScreenIdUpdatingAnalytics(private val logger: LibraryEventLogger) : LibraryEventLogger {
    override fun logEvent(event: Event) {
        // Changing the screen before logging lets screen listeners update their state before the
        // event is written.
        ScreenTrackerHolder.screenTracker.currentScreenChanged(event.name)
        logger.logEvent(event)
    }
}
