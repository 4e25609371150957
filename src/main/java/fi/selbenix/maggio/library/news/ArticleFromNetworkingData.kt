/*
 * Maps networking article data to its feed article for page article loading.
 */
package fi.selbenix.maggio.library.news

internal object ArticleFromNetworkingData : (NewsNetworkingArticleData) -> NewsArticleFeedArticle {
    override fun invoke(input: NewsNetworkingArticleData): NewsArticleFeedArticle {
        return input.article
    }
}
