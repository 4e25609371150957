package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter

/** Builds article openers for the current activity. */
interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener
}

/** Opens articles of the tab feeds, and remote articles when the config has them. */
class NewsArticleOpenerController(
    private val activity: Activity,
    private val userProfile: UserProfile,
) : NewsArticleOpenerFactory {
    /**
     * A new opener is built on each call, so it sees the tabs and app config as they are now. With
     * no tabs the provider gets an empty array.
     */
    override fun newArticleOpener() = NewsArticleOpener(
        PushNewsArticleProvider(userProfile.tabConfigurations ?: emptyArray()),
        userProfile,
        activity,
        userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let { NewsRemoteArticlePresenter(it) }
    )
}
