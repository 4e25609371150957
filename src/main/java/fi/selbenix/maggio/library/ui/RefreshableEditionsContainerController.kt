package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.editions.EditionsStandalone

/** Pull to refresh over the editions views: a pull updates the editions feed. */
class RefreshableEditionsContainerController {
    fun refresh(editionsStandalone: EditionsStandalone) {
        // Each pull asks the editions for a new feed.
        editionsStandalone.updateFeed()
    }
}
