package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

/** Access to the book library, which exists only when the app config has books. */
object BooksGateway {
    /** Null until configured and when the app has no books. */
    @JvmStatic
    fun bookLibraryController(): BookLibraryController? = Provider.bookLibraryController.get()?.value

    /** Waits until books are configured, then tells whether there is a book library. */
    fun hasBookLibraryControllerSingle(): Single<Boolean> =
        Provider.bookLibraryController.single.map { it.value != null }
}
