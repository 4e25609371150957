package fi.selbenix.maggio.library.model

/** A bottom tab that groups tabs by their identifiers. */
class TabGroupConfig(val name: String?, val type: Type?, val tabIds: List<String>?) {
    enum class Type { TABS, EDITABLE_FEED }

    /**
     * False when the group lists no tab ids.
     */
    fun hasTabId(tabId: String): Boolean = tabIds?.contains(tabId) == true
}
