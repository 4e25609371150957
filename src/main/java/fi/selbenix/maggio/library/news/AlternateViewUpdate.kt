package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory

/** Shows the feed's asset page in the fragment's alternate view container, in place of the list. */
internal class AlternateViewUpdate(
    private val newsFeed: NewsFeed,
    private val container: ViewGroup,
    private val fragment: News3000Fragment
) : (PurchaseFlowViewPresenterFactory) -> Unit {
    override fun invoke(factory: PurchaseFlowViewPresenterFactory) {
        // Without an asset, nothing is shown and any presenter already set is kept.
        fragment.purchaseFlowViewPresenter = factory.create(newsFeed.asset ?: return, container)
    }
}
