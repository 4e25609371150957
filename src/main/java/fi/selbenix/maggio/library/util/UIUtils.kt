package fi.selbenix.maggio.library.util

import android.view.Window
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.UserProfile

object UIUtils {
    // The status bar takes the library's background colour from the app config.
    @JvmStatic
    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
        window.statusBarColor = userProfile.uiConfiguration.colorsConfiguration.libraryBackgroundColor.colorForCurrentTheme(window.context)
    }

    fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
        // A null view does nothing, and the jump is not animated.
        recyclerView?.scrollToPosition(0)
    }
}
