package fi.selbenix.maggio.library.news

/** What opening a selected item (such as a universal link) did. */
enum class SelectionItemAction {
    /**
     * The item was not opened.
     */
    NOT_HANDLED,
    /**
     * The item was shown.
     */
    PRESENTED,
    NAVIGATION_HANDLED,
}
