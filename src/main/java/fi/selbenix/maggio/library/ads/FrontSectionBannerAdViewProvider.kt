package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.AdViewHandler

/**
 * The banner ad at the bottom of a front section, as the app config's frontSectionBannerAd names
 * it; made through the ad provider registry and shown only while the page is the one in view.
 */
@Suppress("UNUSED_PARAMETER")
class FrontSectionBannerAdViewProvider(
    context: Context,
    private val adViewHandler: AdViewHandler,
    private val storage: FrontSectionBannerAdStorage,
) {
    fun setAdsAreVisible(visible: Boolean) {
        val config = Provider.userProfile.appConfig?.frontSectionBannerAd
        // A banner is made only when the page becomes visible; hiding with no banner does nothing.
        val banner = storage.banner ?: if (visible) createBanner() else null
        val view = banner?.view ?: return
        // Removed also when the config no longer has a banner.
        if (visible && config != null) adViewHandler.addAdView(view, config.width, config.height) else adViewHandler.removeAdView(view)
    }

    fun invalidate() {
        storage.banner?.let {
            adViewHandler.removeAdView(it.view)
            // Destroyed and forgotten; the next visible call makes a new one.
            it.destroy()
        }
        storage.banner = null
    }

    private fun createBanner() = Provider.userProfile.appConfig?.frontSectionBannerAd?.let {
        AdViewProviderRegistryHolder.adViewProviderRegistry.createAdView(it.adProvider, it.adData, it.width, it.height)
    }?.also { storage.banner = it }
}

/**
 * width and height go both to making the view and to adding it.
 */
class BannerAdConfig(val adProvider: String, val adData: String, val width: Int, val height: Int)
