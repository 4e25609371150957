/*
 * Builds the bookmarks provider from the app config and publishes it through
 * Provider.bookmarksProvider.
 */
package fi.selbenix.maggio.library.bookmarks

import android.app.Application
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher

object BookmarksSetup {
    /** Publishes a [BookmarksProvider] when the app config names a bookmarks URL, else an empty Optional. */
    fun configureBookmarks(
        application: Application,
        userProfile: UserProfile,
        authRefresher: AuthorizationTokenRefresher,
        appdataNetworking: AppdataNetworking,
    ) {
        // A null appConfig and a missing URL both lead to an empty Optional.
        val url = userProfile.appConfig?.editionsBookmarksUrl
        // Each call creates a new provider, whose bookmark list stays empty until its load runs.
        Provider.bookmarksProvider.update(Optional(url?.let { BookmarksProvider(it, authRefresher, UrlAsyncFactory(appdataNetworking)) }))
    }
}
