package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/** A tab page that tells whether it shows the given tab. */
interface TabConfigEquality {
    /**
     * True when this page shows the given tab.
     */
    fun matches(tabConfiguration: TabConfiguration): Boolean
}
