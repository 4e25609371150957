/*
 * Page article success callback that reports the loaded article's analytics data as a screen
 * navigation.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker

internal class PageArticleTracker(
    private val fragment: NewsArticleFragment
) : (NewsArticleFeedArticle) -> Unit {
    override fun invoke(article: NewsArticleFeedArticle) {
        // Does nothing when the fragment has no previous-screen tracker.
        fragment.previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(
            article.analyticsData
        )
    }
}
