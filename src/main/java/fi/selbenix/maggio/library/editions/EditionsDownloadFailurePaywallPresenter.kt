/*
 * Decides how a failed edition download is shown to the user and returns whether the UI handled
 * it. A paywall asset mapped to the error's id is tried first. Otherwise the exception type picks
 * the path: network and unknown errors are left unhandled, a missing token opens sign-in, and
 * entitlement errors open the paywall, each only if the coordinator allows that view. The
 * coordinator is read from Provider again on each use.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.ui.NavigationCoordinator

class EditionsDownloadFailurePaywallPresenter(
    private val editionsErrorAssetMapping: EditionsErrorAssetMapping?,
) {
    private fun getNavigationCoordinator(): NavigationCoordinator? = Provider.navigationCoordinator.value

    fun handleEditionDidFailLoading(edition: Edition, error: DownloadInfoException): Boolean {
        val id = EditionsErrorAssetMapping.ErrorId.fromException(error)
        // A paywall asset mapped to this error takes precedence over the default handling.
        if (editionsErrorAssetMapping?.mapping?.get(id)?.let { getNavigationCoordinator()?.showPaywallWithInitialAsset(edition, it) } == true) {
            return true
        }
        when (error) {
            // Returning false leaves these errors for the caller to handle.
            DownloadInfoException.Network, DownloadInfoException.Unknown -> return false
            DownloadInfoException.NoToken -> {
                if (getNavigationCoordinator()?.canDisplaySignIn != true) {
                    return false
                }
                getNavigationCoordinator()?.showModalSignInView(edition, mapOf(), null)
            }
            DownloadInfoException.NoEntitlements, DownloadInfoException.EntitlementsExpired, DownloadInfoException.InvalidEntitlements -> {
                if (getNavigationCoordinator()?.canDisplayPaywall != true) {
                    return false
                }
                getNavigationCoordinator()?.showPaywallViewIfNeeded(edition)
            }
        }
        return true
    }
}
