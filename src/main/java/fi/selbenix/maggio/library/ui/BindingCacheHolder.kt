package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import java.util.WeakHashMap

/**
 * A single map for the whole process, shared by every screen.
 */
object BindingCacheHolder {
    /** Miniplayer bindings by their container; weak keys let a dropped top bar go. */
    val miniplayerCache: MutableMap<ViewGroup, BooklibraryuiMiniplayerBinding> = WeakHashMap()
}
