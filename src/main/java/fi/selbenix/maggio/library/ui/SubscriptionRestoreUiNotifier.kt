/*
 * Decides whether to tell the user about a subscription restore, and with which message, after the
 * restore ends. Each call reads the restorer's automatic flag and then resets it, so only the
 * first call after an automatic restore is treated as automatic. An automatic restore stays silent
 * on failure or when nothing was restored. Otherwise a failure, nothing-to-restore or success
 * message goes to the foreground toast poster, if there is one.
 */
package fi.selbenix.maggio.library.ui

import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

internal class SubscriptionRestoreUiNotifier(
    private val automaticIapRestorer: AutomaticIapRestorer? = null,
) {
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    fun notifyUserIfNeeded(iapDescriptions: InAppPurchaseDescriptions?, restoreFailed: Boolean) {
        // Read before the reset below; a null restorer counts as a manual restore.
        val wasRestoringPaywallAutomatically = automaticIapRestorer?.restoringPaywallPurchasesAutomatically == true
        // Reset on every call, including the calls that return early below.
        automaticIapRestorer?.let { it.restoringPaywallPurchasesAutomatically = false }

        // We don't want to show errors or confirmations to the user if they didn't explicitly request to perform the action.
        if (wasRestoringPaywallAutomatically && restoreFailed) {
            return
        }

        // True when the descriptions are null, when their subscriptions are null or when the list
        // is empty.
        val noSubscriptionToRestore = iapDescriptions?.subscriptions?.isNotEmpty() != true

        // When restoring automatically, the user isn't told that there was nothing to restore.
        if (noSubscriptionToRestore && wasRestoringPaywallAutomatically) {
            return
        }

        // Failure is checked first: a manual restore that failed with no subscriptions shows the
        // error, not the nothing-to-restore message.
        val messageToUser = when {
            restoreFailed -> localeContext.getString(R.string.ui_detail_error_restore)
            noSubscriptionToRestore -> localeContext.getString(R.string.ui_no_subscription_to_restore)
            else -> localeContext.getString(R.string.ui_subscription_restored)
        }
        val foregroundToastPoster: ForegroundToastPoster? = Provider.toastPoster.get()
        // When no poster is available, the message is dropped without notice.
        foregroundToastPoster?.post(messageToUser, Toast.LENGTH_SHORT)
    }
}
