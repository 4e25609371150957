/*
 * Opens a news article either by publisher item id or from an article object already in hand,
 * choosing between a locally known article shown in a fragment and the optional remote presenter.
 * openArticleId asks the provider for the article, which answers through a callback. A missing
 * article goes to the remote presenter when one exists. A found article is pushed as a fragment,
 * with a tab group taken from the caller or resolved from the article's feed URL. Every path uses
 * the activity and user profile given at construction, and completion receives the fragment push
 * result.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

class NewsArticleOpener(
        private val newsArticleProvider: PushNewsArticleProvider,
        private val userProfile: UserProfile,
        private val activity: Activity,
        private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {
    /**
     * Without an app config the result is null, and a config with no tab groups yields the fixed
     * library group name. Otherwise the first tab whose news feed URL equals feedUrl is found, and
     * the name of the first group holding that tab's identifier is returned. It is null when
     * either lookup finds nothing.
     */
    private fun groupIdForFeedUrl(feedUrl: String?): String? {
        val appConfig = userProfile.appConfig ?: return null

        val tabGroups = appConfig.tabGroups ?: return "_richie_library_"

        val allTabs = appConfig.tabConfigurations ?: return null
        val tabWithNewsUrl = allTabs.firstOrNull { it.newsFeedConfig?.url == feedUrl } ?: return null

        val tabId = tabWithNewsUrl.identifier
        val tabGroupWithTab = tabGroups.firstOrNull { it.hasTabId(tabId) } ?: return null
        return tabGroupWithTab.name
    }

    fun openArticleId(
            id: String,
            groupId: String?,
            navigationSource: NavigationSource,
            forceSingleArticle: Boolean,
            updateFrontTab: Boolean,
            completion: ((Boolean) -> Unit)?
    ) {
        // The remote presenter is handed the completion, so in that branch this code never invokes
        // it itself.
        newsArticleProvider.findArticleForPublisherItemId(id) { article, articlesListConfig ->
            if (article == null && remoteArticlesPresenter != null) {
                remoteArticlesPresenter.presentArticleWithId(
                        id,
                        activity,
                        navigationSource,
                        updateFrontTab,
                        userProfile,
                        completion
                )
            } else if (article == null || articlesListConfig == null) {
                // Completion is not invoked on this path, so a caller waiting on it gets no
                // answer.
                Log.warn("Did not get required information for showing article.")
            } else {
                // A caller-supplied group always wins; the feed URL lookup runs only when groupId
                // is null.
                val derivedTabGroup = groupId ?: groupIdForFeedUrl(articlesListConfig.url)
                RichieErrorReporting.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")
                // A missing group is only reported; the article is still opened below with a null
                // tab group.
                if (derivedTabGroup == null) {
                    val articleUuid = article.uuid()
                    val publisherIdentifier = article.publisherId
                    val sectionUrl = article.sourceFeedUrl
                    val feedConfigurationUrl = articlesListConfig.url
                    RichieErrorReporting.sendErrorReport(
                            "Article was found among our local articles but we don't have a group id for it.",
                            "Extra info",
                            mapOf(
                                    "ARTICLE_UUID" to articleUuid,
                                    "PUBLISHER_UUID" to publisherIdentifier,
                                    "SECTION_URL" to sectionUrl,
                                    "FEED_CONFIG_URL" to feedConfigurationUrl
                            )
                    )
                }
                val openedArticle = NewsArticleFragment.pushNewsArticleFragment(
                        activity,
                        userProfile,
                        articlesListConfig.articlesDisplayConfiguration,
                        navigationSource,
                        article,
                        derivedTabGroup,
                        forceSingleArticle,
                        updateFrontTab,
                        true
                )
                // The Boolean from the fragment push is passed straight to the caller.
                completion?.invoke(openedArticle)
            }
        }
    }

    fun openRemoteArticle(article: NewsArticle, navigationSource: NavigationSource, completion: (Boolean) -> Unit) {
        // Contentless articles are fetched by publisher id through the remote presenter. Without a
        // presenter nothing opens and completion is never called.
        if (article.isContentless) {
            remoteArticlesPresenter?.presentArticleWithId(
                    article.publisherId,
                    activity,
                    navigationSource,
                    false,
                    userProfile,
                    completion
            )
        } else {
            // The display configuration is null when no remote presenter was supplied.
            val result = NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                    activity,
                    article,
                    remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration,
                    navigationSource,
                    false,
                    userProfile
            )
            completion(result)
        }
    }
}
