/*
 * String identifiers for the top bar buttons, with a check for which one toggles.
 */
package fi.selbenix.maggio.library.ui

class TopBarButtonIds {
    companion object {
        const val BOOKMARK = "Bookmark"
        const val SHARE = "Share"
        const val DOWNLOADS = "Downloads"
        const val SETTINGS = "Settings"
        const val SEARCH = "Search"
        const val NOTIFICATIONS = "Notifications"

        fun isToggleButton(buttonId: String): Boolean {
            // The comparison is exact and case-sensitive, so only "Bookmark" counts as a toggle.
            return buttonId == BOOKMARK
        }
    }
}
