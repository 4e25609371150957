/*
 * Requests the feed article for one news article and maps it via SectionArticleFromNetworkingData.
 * On success it updates the fragment's top bar through SectionArticleLoaded, while failures are
 * only logged by SectionArticleFetchFailure.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy

internal class SectionArticleLoader(
    private val article: NewsArticle,
    private val fragment: NewsArticleFragment
) : (NewsNetworking) -> Unit {

    override fun invoke(networking: NewsNetworking) {
        networking.articleFeedArticle(article)
            .map(SectionArticleFromNetworkingData)
            .subscribeBy(
                onSuccess = SectionArticleLoaded(fragment),
                onError = SectionArticleFetchFailure(article)
            )
    }

}
