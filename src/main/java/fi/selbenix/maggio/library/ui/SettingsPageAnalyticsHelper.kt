/*
 * Writes the analytics event for opening the settings page.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

object SettingsPageAnalyticsHelper {
    fun onUserOpenedSettings() {
        LibraryAnalytics.write(Event.create("Settings: opened"))
    }
}
