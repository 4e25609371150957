package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

/** Opens links that the news config's universal link parser knows (LibraryActivity). */
interface IUniversalLinkOpener {
    /**
     * Only a check; tryToOpenUniversalLink is what opens the link.
     */
    fun isUniversalLink(link: String): Boolean

    /** [completion] hears whether the link opened something. */
    fun tryToOpenUniversalLink(
        link: String,
        navigationSource: NavigationSource,
        articleIdentification: NewsArticleIdentification?,
        completion: (Boolean) -> Unit,
    ): SelectionItemAction
}
