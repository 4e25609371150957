/*
 * Maps networking article data to its feed article for section article loading.
 */
package fi.selbenix.maggio.library.news

internal object SectionArticleFromNetworkingData :
    (NewsNetworkingArticleData) -> NewsArticleFeedArticle {

    override fun invoke(input: NewsNetworkingArticleData): NewsArticleFeedArticle {
        return input.article
    }

}
