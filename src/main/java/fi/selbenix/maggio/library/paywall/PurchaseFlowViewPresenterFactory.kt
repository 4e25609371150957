/*
 * Creates a presenter for a named asset pack page, gives it an interactor and shows it at once, so
 * each presenter it returns has already started loading. The port, provider, paywall, IAP context,
 * access source and purchase manager pass to each presenter unchanged.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.rxjava.Single

/**
 * Builds presenters, with their interactors, for pages that feeds and links name.
 */
class PurchaseFlowViewPresenterFactory(
    private val port: Int,
    private val htmlProvider: AssetPackHtmlProvider,
    private val container: ViewGroup,
    private val paywall: NewsPaywall,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {
    /** Shows the asset pack page [asset] in [container]. */
    fun create(
        asset: String,
        container: ViewGroup = this.container,
        viewInformation: Map<String, String> = emptyMap(),
    ): PurchaseFlowViewPresenter {
        // The flow type is empty, so the page's context reports an empty flow_type.
        val presenter = PurchaseFlowViewPresenter(
            port, htmlProvider, AssetPackHtmlFile.Named(asset), container, paywall, iapContext, accessInformation, "",
        )
        // With no close callback, closing the page only disposes the presenter and removes its web
        // view.
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, null)
        presenter.show(viewInformation)
        return presenter
    }
}
