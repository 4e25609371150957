// Stand-in for the ad SDK's AdManager (the SDK is not served here): it shows no ads and only gives this device's user token, made once and kept in preferences.
package fi.selbenix.ads

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.TimeUnit

class AdManager private constructor(private val preferences: SharedPreferences, val appId: String) {
    var usesSlotAds = false
        private set

    /** Makes no ad views: there are no ads here. */
    val bannerAdViewProvider: AdViewProvider = object : AdViewProvider {
        override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? = null

        override fun setIabConsentString(consentString: String) {}

        override fun setUsPrivacyConsentString(consentString: String) {}

        override fun setContext(context: Context?) {}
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
