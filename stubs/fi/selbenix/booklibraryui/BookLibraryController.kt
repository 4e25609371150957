// Stand-in for the books UI library (not served here): it shows no books screens; it only keeps the colors its resource provider gives.
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider

class BookLibraryController(
    context: Context,
    adProvider: AdManager,
    tokenProvider: TokenProvider,
    private val libraryResourceProvider: BookLibraryResourceProvider?,
    storeResourceProvider: BookLibraryResourceProvider?,
    appdataNetworking: AppdataNetworking,
    developerUrlHighestPriorityHandler: (String) -> Boolean,
) {
    var tintColor: Int? = null
        private set

    fun start() {
        updateColorsAndFonts()
    }

    fun updateColorsAndFonts() {
        tintColor = libraryResourceProvider?.tintColor
    }

    /** No books screen is ever open, so back is never taken. */
    fun handleBackPressed(): Boolean = false

    fun resetUserState() {
    }

    fun onDestroyView(activity: Activity) {
    }
}
