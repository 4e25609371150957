package fi.selbenix.maggio.library.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.rxjava.Single

/**
 * Purchases and restores subscriptions through the store's billing client. What the store reports
 * bought goes to the entitlements request, which decides the access.
 */
class PurchaseManager(
    private val activity: Activity,
    private val subscriptionProductIds: List<String>,
    private val iapContext: PaywallIapContext,
    private val billingClient: BillingClient,
) {
    /** True when the store reports [productId] bought after its purchase dialog. */
    fun purchase(productId: String): Single<Boolean> = Single.create { emitter ->
        billingClient.launchBillingFlow(activity, productId) { bought ->
            bought?.let { UserProfilePurchasedProductsGateway.purchasedProducts = it }
            // A null result, or a result without this product, counts as not bought.
            emitter.onSuccess(bought?.contains(productId) == true)
        }
    }

    /** Reports the restored subscriptions, or a failed restore, to the iap context. */
    fun restorePurchases() {
        billingClient.queryPurchasesAsync { bought ->
            if (bought == null) {
                // A failed query is reported without touching the stored purchases.
                iapContext.onPurchasesRestored(null, true)
                return@queryPurchasesAsync
            }
            // The products are stored first, so the refresh that follows can send the restored
            // purchases.
            UserProfilePurchasedProductsGateway.purchasedProducts = bought
            Provider.entitlementsProvider.get()?.refreshEntitlementsIgnoringExpiry()
            // Only configured subscription products are reported; other purchases are stored but
            // not listed.
            val subscriptions = bought.filter { it in subscriptionProductIds }
            iapContext.onPurchasesRestored(InAppPurchaseDescriptions(subscriptions), false)
            // The callback runs after the report, and only when at least one subscription was
            // restored.
            if (subscriptions.isNotEmpty()) {
                iapContext.restoredActiveSubscriptionCallback?.invoke()
            }
        }
    }

    fun dispose() {
        billingClient.endConnection()
    }
}
