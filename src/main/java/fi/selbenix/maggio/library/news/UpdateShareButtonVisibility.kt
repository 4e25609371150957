/*
 * Fetches the feed entry for the fragment's current article, passing it to ShareButtonLoaded or
 * passing the error to ShareButtonFetchFailure.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider

internal suspend fun NewsArticleFragment.updateShareButtonVisibility() {
    val currentArticle = this.currentArticle() ?: return
    // A null networking value skips the request silently, as does a missing current article on the
    // line above.
    Provider.newsNetworking.value?.articleFeedArticle(currentArticle)
        ?.map(ShareArticleFromNetworkingData)
        ?.subscribeBy(
            onSuccess = ShareButtonLoaded(this),
            onError = ShareButtonFetchFailure(currentArticle, this)
        )
}
