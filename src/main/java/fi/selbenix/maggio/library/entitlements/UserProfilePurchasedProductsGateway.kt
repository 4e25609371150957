package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/** Products the store reports as bought, as far as the profile's app config offers them. */
object UserProfilePurchasedProductsGateway {
    private var userProfile: UserProfile? = null
    private var storePurchases: List<String> = emptyList()

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    /** Set from the billing client's answer; read as the purchases of an entitlements request. */
    var purchasedProducts: List<String>
        get() {
            // Store purchases that the current config does not offer are dropped. With no profile,
            // or no subscription products configured, nothing counts as bought.
            val offered = userProfile?.appConfig?.paywallConfiguration?.iapProducts?.subscriptionProducts
                ?: return emptyList()
            return storePurchases.filter { id -> offered.any { it.identifier == id } }
        }
        set(value) {
            // Kept unfiltered, so a later configure or config change takes effect on the next
            // read.
            storePurchases = value
        }
}
