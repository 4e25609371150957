/*
 * The two item view types: the header and bookmark cells.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

internal enum class EditionBookmarksFragmentViewType {
    HEADER,
    BOOKMARK,
}
