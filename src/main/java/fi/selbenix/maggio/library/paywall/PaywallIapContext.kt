package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * What the purchase flows share with PurchaseManager: whether a purchase may start now, the
 * callback for a finished restore (restored purchases, whether the restore failed), and a callback
 * for a restored active subscription.
 */
class PaywallIapContext(
    val isPurchaseAllowed: () -> Boolean,
    val onPurchasesRestored: (InAppPurchaseDescriptions?, Boolean) -> Unit,
) {
    /**
     * Assigned after construction, unlike the constructor callbacks; null while nothing listens
     * for a restored active subscription.
     */
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null
}
