package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/** A new analytics screen id whenever the current screen changes. */
class ScreenIdCoordinator : ScreenTracker.Listener {
    @Volatile
    var screenId: String = UUID.randomUUID().toString()
        private set

    override fun currentScreenChanged(screenName: String) {
        screenId = UUID.randomUUID().toString()
    }
}
