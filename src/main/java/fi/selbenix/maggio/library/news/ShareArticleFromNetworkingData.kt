/*
 * Maps networking article data to its feed article for the share button lookup.
 */
package fi.selbenix.maggio.library.news

internal object ShareArticleFromNetworkingData : (NewsNetworkingArticleData) -> NewsArticleFeedArticle {
    override fun invoke(input: NewsNetworkingArticleData): NewsArticleFeedArticle {
        return input.article
    }
}
