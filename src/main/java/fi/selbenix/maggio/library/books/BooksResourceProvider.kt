package fi.selbenix.maggio.library.books

import android.content.Context
import fi.selbenix.booklibraryui.BookLibraryResourceProvider
import fi.selbenix.maggio.library.UserProfile

/** Gives the book library the app config's library tint color. */
class BooksResourceProvider(
    private val context: Context,
    private val userProfile: UserProfile,
) : BookLibraryResourceProvider {
    override val tintColor: Int?
        get() = userProfile.appConfig?.colorsConfiguration?.libraryTintColor?.colorForCurrentTheme(context)
}
