/*
 * Holds one shared tracker; it stays null until configure runs, and each configure call replaces
 * it.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

object PreviousScreenAnalyticsDataTrackerHolder {
    var tracker: PreviousScreenAnalyticsDataTracker? = null
        private set

    fun configure(analytics: LibraryAnalytics) {
        tracker = PreviousScreenAnalyticsDataTracker(analytics)
    }
}
