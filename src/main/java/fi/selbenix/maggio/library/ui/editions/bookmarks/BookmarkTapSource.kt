/*
 * A source of tapped bookmarks, as a flow that collectors observe.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import kotlinx.coroutines.flow.Flow

internal interface BookmarkTapSource {
    val bookmarkTappedFlow: Flow<Bookmark>
}
