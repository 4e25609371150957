package fi.selbenix.maggio.library.ui

/** A tab page that scrolls back to its top when its tab is selected again. */
interface ScrollableFragment {
    /**
     * Called when the tab of the page shown is selected again.
     */
    fun resetScroll()
}
