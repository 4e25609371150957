package fi.selbenix.maggio.library.model

import java.util.concurrent.ConcurrentHashMap

/** The tabs each tab group currently shows, by group name. */
object CurrentTabListHolder {
    /**
     * A ConcurrentHashMap takes no null keys or values.
     */
    val tabsConfiguration: MutableMap<String, Array<TabConfiguration>> = ConcurrentHashMap()
}
