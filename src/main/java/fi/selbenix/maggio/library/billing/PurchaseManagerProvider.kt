package fi.selbenix.maggio.library.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import fi.selbenix.maggio.library.paywall.PaywallIapContext

/** Makes purchase managers for the subscription products of the app config. */
object PurchaseManagerProvider {
    private var subscriptionProductIds: List<String> = emptyList()

    fun configure(subscriptionProductIds: Array<String>) {
        // The array is copied, so later changes to the caller's array do not change the products.
        this.subscriptionProductIds = subscriptionProductIds.toList()
    }

    /** Null while no subscription products are configured. */
    fun productDetailManager(activity: Activity, iapContext: PaywallIapContext): PurchaseManager? {
        if (subscriptionProductIds.isEmpty()) {
            return null
        }
        // Each call makes a new manager with its own billing client, built from the application
        // context.
        return PurchaseManager(activity, subscriptionProductIds, iapContext, BillingClient(activity.applicationContext))
    }
}
