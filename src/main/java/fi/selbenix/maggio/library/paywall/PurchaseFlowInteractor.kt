package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Carries out a purchase flow page's actions through [purchaseManager]; [onClose] runs when the
 * page closes, also after a purchase.
 */
class PurchaseFlowInteractor(
    private val presenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext,
    private val onClose: (() -> Unit)?,
) : PurchaseFlowViewPresenter.Listener {

    override fun onPurchase(productId: String) {
        // No purchase starts without a manager or while purchases are paused (automatic restore).
        if (purchaseManager == null || !iapContext.isPurchaseAllowed()) return
        // The result is handled on the UI scheduler because onClose touches the web view and its
        // container.
        purchaseManager.purchase(productId)
            .observeOn(UiScheduler.scheduler)
            .subscribe({ bought ->
                if (bought) {
                    // Only a completed purchase refreshes entitlements and closes the page; false
                    // keeps the page open for another try.
                    Provider.entitlementsProvider.get()?.refreshEntitlementsIgnoringExpiry()
                    onClose()
                }
            }, { Log.error(it) })
    }

    override fun onRestore() {
        purchaseManager?.restorePurchases()
    }

    override fun onClose() {
        // The presenter is disposed before the owner's callback, so the owner already sees
        // isShowing false.
        presenter.dispose(true)
        onClose?.invoke()
    }
}
