/*
 * Downloads an asset pack for a URL into a folder under the app's files directory and exposes the
 * outcome as a Single<Boolean>. Repeated calls for one URL share a single cached Single held in a
 * map, and a false result drops that entry so the next call retries. A blank or null URL installs
 * the empty pack right away. A separate check reports a pack whose asset directory is missing or
 * empty.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context

import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

import java.io.File

class AssetPackDownloader {
    /**
     * Keyed by URL; a Single that ended in true stays here, so later calls reuse its result
     * without downloading again.
     */
    private val requests = mutableMapOf<String, Single<Boolean>>()
    internal val oldAssetPackCleaner = OldAssetPackCleaner()

    // Companion

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context): File = File(context.filesDir, "MaggioAssets")
    }

    // AssetPackDownloader

    internal fun performAssetPackRequest(request: AssetPackRequest, url: String): Single<Boolean> {
        // Nothing starts until subscription; the callback gets the emitter and is what completes
        // the Single.
        return Single.create { emitter ->
            request.requestAssetPack(AssetPackRequestCallback(this, url, emitter))
        }
    }

    fun downloadAssetPack(context: Context, url: String?): Single<Boolean> {
        return if (url.isNullOrBlank()) {
            AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            Single.just(true)
        } else {
            // This return leaves downloadAssetPack directly from inside the let, so no second
            // request is built.
            requests[url]?.let {
                return it
            }
            val assetPackSingle =
                Provider.fetch.single.flatMap { fetch ->
                    val assetPackRequest = AssetPackRequest(
                        assetPackBaseUrl = url,
                        assetPackCacheFolderPath = assetPackRootFolder(context).absolutePath,
                        fetch = fetch,
                        displayDpiScale = Helpers.getDisplayDpiScale(context),
                        displayMetrics = context.resources.displayMetrics
                    )

                    performAssetPackRequest(assetPackRequest, url)
                }.cache()
                    .doOnSuccess {
                        if (!it) {
                            requests.remove(url)
                        }
                    }
            // Stored before anyone subscribes, so calls made while the download runs get this same
            // Single.
            requests[url] = assetPackSingle
            assetPackSingle
        }
    }

    internal fun sanityCheckAssetPack(assetPackUrl: String?, assetPack: AssetPack): Boolean {
        val assetsDirExists = assetPack.assetsDirFile.exists()
        // -1 when listFiles gives null, so a missing directory yields -1 and an existing empty one
        // 0; both fail the check below.
        val noOfFiles = assetPack.assetsDirFile.listFiles()?.size ?: -1
        if (!assetsDirExists || noOfFiles < 1) {
            val debugData: Map<String, Any?> = mapOf(
                "URL" to assetPackUrl,
                "Asset pack dir" to assetPack.assetsDir,
                "Directory exists" to assetsDirExists,
                "Files in directory" to noOfFiles
            )
            RichieErrorReporting.sendErrorReport("Invalid asset pack received", "Extra info", debugData)
            return false
        }
        return true
    }
}
