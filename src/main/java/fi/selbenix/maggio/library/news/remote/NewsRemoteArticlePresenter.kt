/*
 * Downloads one remote news article by ID and, on success, pushes a fragment showing it on the
 * given activity. The outcome goes to the optional completion callback. Each call builds its own
 * downloader from the configured base URL and the provider's URL factory. The download and the
 * push run in a coroutine on the main scope.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource

class NewsRemoteArticlePresenter(val config: RemoteArticlesConfig) {

    fun presentArticleWithId(
        articleId: String,
        activity: Activity,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
        completion: ((success: Boolean) -> Unit)?
    ) {
        // checkNotNull throws synchronously, before any coroutine starts, when no URL factory is
        // registered, so completion is never called in that case.
        val downloader =
            NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, checkNotNull(Provider.urlAsyncFactory.get()))

        launchWithOuterScope(Scopes.main) {
            // runCatching turns a download exception into a failed result, so such failures end in
            // completion(false) instead of escaping the coroutine.
            val result = runCatching { downloader.downloadArticle(articleId) }

            result.fold({ article ->
                val pushed = NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                    activity = activity,
                    remoteArticle = article,
                    displayConfiguration = config.singleArticleDisplayConfiguration,
                    navigationSource = navigationSource,
                    updateFromTab = updateFrontTab,
                    userProfile = userProfile
                )
                // The callback receives whatever the push reports, so an article that downloads
                // fine can still yield false.
                completion?.invoke(pushed)
            }, {
                completion?.invoke(false)
            })
        }
    }
}
