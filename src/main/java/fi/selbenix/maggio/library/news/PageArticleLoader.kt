/*
 * Requests the feed article for one news article, maps it through ArticleFromNetworkingData, then
 * routes success to PageArticleTracker and errors to PageArticleFetchFailure.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy

internal class PageArticleLoader(
    private val article: NewsArticle,
    private val fragment: NewsArticleFragment
) : (NewsNetworking) -> Unit {
    override fun invoke(input: NewsNetworking) {
        input.articleFeedArticle(
            article
        ).map(ArticleFromNetworkingData).subscribeBy(
            onSuccess = PageArticleTracker(fragment),
            onError = PageArticleFetchFailure(article)
        )
    }
}
