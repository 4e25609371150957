/*
 * Section article success callback that refreshes the fragment's top bar with the loaded article.
 */
package fi.selbenix.maggio.library.news

internal class SectionArticleLoaded(
    private val fragment: NewsArticleFragment
) : (NewsArticleFeedArticle) -> Unit {
    override fun invoke(state: NewsArticleFeedArticle) {
        fragment.updateTopBarWithArticle(state)
    }
}
