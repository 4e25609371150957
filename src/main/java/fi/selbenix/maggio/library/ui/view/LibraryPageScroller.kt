/*
 * Lets a caller scroll the library's current page back to the top.
 */
package fi.selbenix.maggio.library.ui.view

interface LibraryPageScroller {
    fun scrollCurrentPageToTop()
}
