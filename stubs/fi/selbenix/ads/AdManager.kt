// Stand-in for the ad SDK's AdManager (the SDK is not served here): it fetches no ads; its banners are plain placeholders of the asked size, and it gives this device's user token, made once and kept in preferences.
package fi.selbenix.ads

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.TimeUnit

class AdManager private constructor(private val preferences: SharedPreferences, val appId: String) {
    var usesSlotAds = false
        private set

    /** Makes a plain grey view in place of each banner; none before it is given a context. */
    val bannerAdViewProvider: AdViewProvider = object : AdViewProvider {
        private var context: Context? = null

        override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
            val placeholder = View(context ?: return null).apply {
                setBackgroundColor(Color.LTGRAY)
                minimumWidth = Helpers.convertDpToPixels(context, width).toInt()
                minimumHeight = Helpers.convertDpToPixels(context, height).toInt()
            }
            return object : AdViewContainer {
                override val view: View = placeholder

                override fun destroy() {}
            }
        }

        override fun setIabConsentString(consentString: String) {}

        override fun setUsPrivacyConsentString(consentString: String) {}

        override fun setContext(context: Context?) {
            this.context = context
        }
    }

    fun setUsesSlotAds() {
        usesSlotAds = true
    }

    fun getUserToken(timeoutSeconds: Int): Single<String> =
        Single.fromCallable {
            synchronized(this) {
                preferences.getString("user_token", null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString("user_token", it).apply() }
            }
        }.subscribeOn(Schedulers.io()).timeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)

    companion object {
        @JvmStatic
        fun create(context: Context, appId: String, storageOption: StorageOption, appdataNetworking: AppdataNetworking): AdManager =
            AdManager(context.getSharedPreferences("ad_sdk", Context.MODE_PRIVATE), appId)
    }
}
