package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import fi.selbenix.maggio.library.billing.PurchaseManager

/** Holds whether purchases can be restored now, with the purchase manager and the activity for it. */
object IapRestorerHolder {
    private var enabled = false
    private var purchaseManager: PurchaseManager? = null
    private var activityProvider: (() -> Activity)? = null

    /**
     * Each call replaces all three values; before the first call, restoring is disabled and there
     * is no manager.
     */
    fun configure(enabled: Boolean, purchaseManager: PurchaseManager?, activityProvider: () -> Activity) {
        this.enabled = enabled
        this.purchaseManager = purchaseManager
        this.activityProvider = activityProvider
    }
}
