package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition

/** What the top bar shows at its start: the logo, a title, a back label or nothing. */
sealed class TopBarTitleMode {
    /**
     * Logo, with where it sits in the bar.
     */
    class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()
    class Title(val title: String) : TopBarTitleMode()
    /**
     * A back label instead of a title.
     */
    object Back : TopBarTitleMode()
    object Hidden : TopBarTitleMode()
}
