package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

/** Shows the Share button when the fetched feed article has a link to share. */
internal class ShareButtonLoaded(private val fragment: NewsArticleFragment) : (NewsArticleFeedArticle) -> Unit {
    /**
     * A null or empty share link hides the button.
     */
    override fun invoke(article: NewsArticleFeedArticle) {
        fragment.setShareButtonVisible(!article.shareLinkUrl.isNullOrEmpty())
    }
}

/** Hides the Share button when the feed article can't be fetched. */
internal class ShareButtonFetchFailure(
    private val article: NewsArticle,
    private val fragment: NewsArticleFragment
) : (Throwable) -> Unit {
    /**
     * A failed fetch hides the button, so it never offers a link that was not loaded.
     */
    override fun invoke(error: Throwable) {
        Log.warn("Failed to fetch article for $article: $error")
        fragment.setShareButtonVisible(false)
    }
}
