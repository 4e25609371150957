/*
 * Each modal has an optional presenter, and its show method calls that presenter or does nothing
 * when it is null. The privacy and welcome checks take a completion and run it themselves when no
 * page is shown. The coordinator owns the asset paywall presenter it creates, and invalidate
 * disposes every purchase-flow presenter, that one included.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

/**
 * Opens the library's modal views: privacy policy, welcome, sign-in, register and paywall pages.
 * A view without a presenter (not configured) is not shown.
 */
@Suppress("UNUSED_PARAMETER")
class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInPresenter: PurchaseFlowViewPresenter?,
    private val registerPresenter: PurchaseFlowViewPresenter?,
    private val editionsIssueMetadataPresenter: PurchaseFlowViewPresenter?,
    private val paywallViewPresenter: PurchaseFlowViewPresenter?,
    private val purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory?,
    fragmentPresenter: FragmentPresenter?,
    userProfile: UserProfile,
    oauth2LoginManager: OAuth2LoginManager?,
    activity: Activity,
) {
    /**
     * Made by showPaywallWithInitialAsset; each call replaces it, so there is at most one at a
     * time.
     */
    private var assetPaywall: PurchaseFlowViewPresenter? = null

    /**
     * Both flags only report whether a presenter was given.
     */
    val canDisplaySignIn: Boolean get() = signInPresenter != null
    val canDisplayPaywall: Boolean get() = paywallViewPresenter != null

    /** [completion] runs when no policy page had to be shown. */
    fun showModalPrivacyPolicyFragmentIfNeeded(completion: () -> Unit) {
        // Completion runs without a presenter or when it returns false; when it returns true,
        // completion is not called here.
        if (privacyPolicyPresenter?.presentPrivacyPolicyIfNeeded() != true) completion()
    }

    fun showModalWelcomeViewIfNeeded(completion: () -> Unit) {
        // Without a welcome presenter completion runs here at once; otherwise it is handed to the
        // presenter.
        welcomeViewPresenter?.showIfNeeded(completion) ?: completion()
    }

    /**
     * JvmOverloads also gives Java callers a form without articleContext.
     */
    @JvmOverloads
    fun showModalSignInView(viewInformation: Map<String, String>, articleContext: ArticleContext? = null) {
        signInPresenter?.show(viewInformation)
    }

    fun showModalSignInView(edition: Edition, viewInformation: Map<String, String>, articleContext: ArticleContext?) {
        signInPresenter?.show(viewInformation)
    }

    fun showModalRegisterUserView(viewInformation: Map<String, String>, articleContext: ArticleContext?) {
        registerPresenter?.show(viewInformation)
    }

    fun showIapPaywallView(viewInformation: Map<String, String>) {
        paywallViewPresenter?.show(viewInformation)
    }

    /** Shows the asset pack page [asset] as the paywall for [edition]; false when it can't. */
    fun showPaywallWithInitialAsset(edition: Edition, asset: String): Boolean {
        // Returns false only when there is no factory; the previous asset paywall is disposed
        // before a new one is made.
        val factory = purchaseFlowViewPresenterFactory ?: return false
        assetPaywall?.dispose(true)
        assetPaywall = factory.create(asset)
        return true
    }

    fun showPaywallViewIfNeeded(edition: Edition) {
        // The editions issue metadata presenter is preferred, then the paywall; an already showing
        // presenter is not shown again.
        val presenter = editionsIssueMetadataPresenter ?: paywallViewPresenter ?: return
        if (!presenter.isShowing) presenter.show()
    }

    /**
     * The privacy policy and welcome presenters are not disposed here.
     */
    fun invalidate() {
        listOfNotNull(signInPresenter, registerPresenter, editionsIssueMetadataPresenter, paywallViewPresenter, assetPaywall)
            .forEach { it.dispose(true) }
    }
}
