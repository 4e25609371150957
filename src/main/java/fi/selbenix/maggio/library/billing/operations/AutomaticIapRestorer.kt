package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

/** Restores purchases without the user asking, so that the restore's outcome is not shown. */
class AutomaticIapRestorer {
    /** Set by an automatic restore; SubscriptionRestoreUiNotifier reads and resets it. */
    var restoringPaywallPurchasesAutomatically: Boolean = false

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        // The flag is set before restoring, so it is already up when the restore's result is
        // reported.
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases()
    }
}
