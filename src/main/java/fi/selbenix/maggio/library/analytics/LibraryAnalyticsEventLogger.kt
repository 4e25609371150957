/*
 * Lets any code that takes a LibraryEventLogger log into LibraryAnalytics, through one shared
 * object instance.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.event.LibraryAnalytics

/** Writes events through LibraryAnalytics. */
object LibraryAnalyticsEventLogger : LibraryEventLogger {
    override fun logEvent(event: Event) = LibraryAnalytics.write(event)
}
