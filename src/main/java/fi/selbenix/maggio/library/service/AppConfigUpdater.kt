/*
 * Fetches the app config for this package and stores it in the user profile. It then downloads the
 * asset pack named by whatever config the profile holds and returns the HTTP status of the config
 * request.
 */
package fi.selbenix.maggio.library.service

import android.app.Application
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import java.io.IOException
import java.net.URL

/** Downloads the app config into the user profile, then the asset pack it names. */
class AppConfigUpdater(
    private val application: Application,
    private val packageName: String,
    private val userProfile: UserProfile,
    private val distributionServiceEndpoint: String,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val assetPackDownloader: AssetPackDownloader,
) {
    /** httpStatusCode is null when no response came. */
    class Result(val httpStatusCode: Int?)

    suspend fun updateAppConfigAndAssetPack(): Result {
        // The app config is served at <m_distribution_service_endpoint>/appconfig.json?app=<package name>.
        val url = URL("${distributionServiceEndpoint.trimEnd('/')}/appconfig.json?app=$packageName")
        /**
         * Only an IOException is caught, and then the status is null.
         */
        val statusCode = try {
            val response = urlAsyncFactory.request(url)
            // Any status but 200 leaves the stored config as it was. A 200 body that cannot be
            // read is logged, but the result still reports 200.
            if (response.statusCode == 200 && !userProfile.updateAppConfig(response.body)) {
                Log.error("Downloaded app config could not be read")
            }
            response.statusCode
        } catch (e: IOException) {
            Log.warn("App config download failed: $e")
            null
        }
        /**
         * Read after the request, so a config stored earlier still drives the asset pack download
         * when this request failed or returned another status.
         */
        val appConfig = userProfile.appConfig
        if (appConfig != null) {
            assetPackDownloader.downloadAssetPack(application, appConfig.assetPackManifestUrl).valueResult()
        }
        return Result(statusCode)
    }
}
