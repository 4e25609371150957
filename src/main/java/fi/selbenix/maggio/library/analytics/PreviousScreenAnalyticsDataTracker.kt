package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

/** Gives events the analytics data of the screen the user came from. */
class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var currentScreenData: Any? = null

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: Any?) {
        // The data of the screen being left is attached before it is replaced, so the first
        // navigation sends null.
        analytics.addExternalAttributes(mapOf("PreviousScreenAnalyticsData" to currentScreenData))
        currentScreenData = analyticsData
    }
}
