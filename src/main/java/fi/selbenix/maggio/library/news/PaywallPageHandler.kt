/*
 * Reacts to a paywall view model for one article page. It updates the fragment's paywall, then
 * sends either an overlay navigation event or page analytics. It hands a PageArticleLoader to the
 * networking provider for tracking, then resets the navigation source and requested-access state.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.ui.NavigationSource

internal class PaywallPageHandler(
    private val fragment: NewsArticleFragment,
    private val article: NewsArticle,
    private val pageIndex: Int
) : (ViewModel) -> Unit {

    override fun invoke(paywallViewModel: ViewModel) {
        fragment.updatePaywall(paywallViewModel, article)

        // Either overlay file alone is enough: for example, only meterOverlayFile set still counts
        // as an overlay.
        val containsOverlay =
            paywallViewModel.meterOverlayFile != null
                || paywallViewModel.paywallOverlayFile != null
        val containsPaywall = paywallViewModel.paywallFile != null
        // Page analytics are sent only when all three files are null.
        if (containsOverlay || containsPaywall) {
            fragment.eventListener.onNavigatedToPageWithOverlay(article)
        } else {
            fragment.analyticsSendOnNavigatedToPage(article, pageIndex)
        }

        Provider.newsNetworking
            .last(PageArticleLoader(article, fragment))

        fragment.navigationSource = NavigationSource.Article(article.title)
        fragment.analyticsRequestedAccessForArticle = null
    }

}
