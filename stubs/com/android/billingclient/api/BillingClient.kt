// Stand-in for the store's billing client (not served here): nobody can pay, so it answers that nothing is bought; only a test's own call to setPurchasesForTest sets a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting

class BillingClient(context: Context) {
    /** Gives the product ids bought by this user, or null when the store can't be reached. */
    fun queryPurchasesAsync(listener: (List<String>?) -> Unit) {
        listener(purchases)
    }

    /** The store's purchase dialog; it can't take a payment, so it gives back the same purchases. */
    fun launchBillingFlow(activity: Activity, productId: String, listener: (List<String>?) -> Unit) {
        listener(purchases)
    }

    /**
     * Does nothing; the Play Billing client closes its service connection here.
     */
    fun endConnection() {
    }

    companion object {
        @Volatile
        private var purchases: List<String> = emptyList()

        @VisibleForTesting
        @JvmStatic
        fun setPurchasesForTest(productIds: List<String>) {
            purchases = productIds
        }
    }
}
