package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

object PrivacyPolicyPresenterFactory {
    /**
     * Presents the config's privacy policy page (an asset pack file) until the user has answered
     * it; null when the config has no such page.
     */
    fun privacyPolicyPresenter(fragmentPresenter: FragmentPresenter?, appConfig: AppConfig?): PrivacyPolicyPresenterInterface? {
        // With no configured page there is no presenter, and callers skip the policy step.
        val configuration = appConfig?.privacyPolicyConfiguration ?: return null
        val asset = configuration.asset ?: return null
        return object : PrivacyPolicyPresenterInterface {
            /**
             * The page last presented, so a second request does not present another.
             */
            private var page: AssetWebViewFragment? = null

            override fun presentPrivacyPolicyIfNeeded(): Boolean {
                // When the consent is not a PrivacyPolicyConsent, nothing is shown and false is
                // returned.
                val consent = Provider.privacyPolicyConsent.get() as? PrivacyPolicyConsent ?: return false
                if (consent.isAnswered || fragmentPresenter == null) return false
                // The page already presented stays until it is answered or closed.
                if (page?.isRemoving == false) return true
                // Missing consent keys give an empty list.
                val page = AssetWebViewFragment.createPrivacyPolicy(asset, configuration.consentKeys.orEmpty())
                this.page = page
                fragmentPresenter.presentFragment(page, "privacy policy")
                return true
            }
        }
    }
}
