/*
 * Decides at launch whether to show the welcome page and reports back through a completion
 * callback. showIfNeeded turns the app config's show-on-launch configurations into a preference
 * key and shows the page only while that key is unset. A close through the interactor, or a
 * restore reported through notifyOnRestoredPurchases, runs finish, which calls the stored
 * completion and clears it.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Shows the asset pack's welcome page once for each show-on-launch configuration of the app
 * config.
 */
class WelcomeViewPresenter(
    port: Int,
    htmlProvider: AssetPackHtmlProvider,
    container: ViewGroup,
    private val preferences: SharedPreferences,
    @Suppress("UNUSED_PARAMETER") legacyPreferences: SharedPreferences,
    purchaseManager: PurchaseManager?,
    iapContext: PaywallIapContext,
    paywall: NewsPaywall,
    private val userProfile: UserProfile,
) {
    private val presenter = PurchaseFlowViewPresenter(
        port, htmlProvider, AssetPackHtmlFile.Welcome, container, paywall, iapContext, legacyAccessInformation(), "",
    )
    private var completion: (() -> Unit)? = null

    init {
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext) { finish() }
    }

    /** Runs [completion] at once when nothing is shown, else when the page closes. */
    fun showIfNeeded(completion: () -> Unit) {
        // While the page is up, a second call returns without running or storing its completion.
        if (presenter.isShowing) return
        val configurations = userProfile.appConfig?.showOnLaunchConfigurations
        // The key follows the JSON of the configurations, so any change to them, such as an added
        // item, changes the hash and shows the page again.
        val key = configurations?.let { "shown_" + GsonProvider.defaultGson.toJson(it).hashCode() }
        // Without configurations there is nothing to show, so completion runs at once, as it does
        // when the key is already marked.
        if (key == null || preferences.getBoolean(key, false)) return completion()
        // Marked before the page shows, so it counts as seen even if the page never loads.
        preferences.edit().putBoolean(key, true).apply()
        this.completion = completion
        presenter.show()
    }

    /** A restored subscription closes the page. */
    fun notifyOnRestoredPurchases() {
        if (!presenter.isShowing) return
        presenter.dispose(true)
        finish()
    }

    private fun finish() {
        // Cleared after the call so a later close or restore does not run it a second time.
        completion?.invoke()
        completion = null
    }

    companion object {
        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("welcome_view", Context.MODE_PRIVATE)
    }
}
