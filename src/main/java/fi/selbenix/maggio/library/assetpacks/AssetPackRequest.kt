package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics
import fi.selbenix.common.Scopes
import fi.selbenix.common.richiefetch.Fetch
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * Downloads an asset pack. Its manifest, at the asset pack URL, is
 * {"version": "3", "files": ["paywall.html", "fonts/Serif.ttf", ...]} with file paths relative to
 * the manifest URL; the files go to <cache folder>/<version>/, each fetched once.
 */
@Suppress("UNUSED_PARAMETER")
internal class AssetPackRequest(
    private val assetPackBaseUrl: String,
    assetPackCacheFolderPath: String,
    private val fetch: Fetch,
    displayDpiScale: Float,
    displayMetrics: DisplayMetrics,
) {
    private val cacheFolder = File(assetPackCacheFolderPath)

    fun requestAssetPack(callback: AssetPackRequestCallback) {
        Scopes.main.launch {
            try {
                val manifestUrl = URL(assetPackBaseUrl)
                val manifestFile = File(cacheFolder, "manifest.json")
                // Offline, the last downloaded manifest (and its pack) is used.
                runCatching { fetch.download(manifestUrl, manifestFile) }.onFailure { if (!manifestFile.exists()) throw it }
                val manifest = JSONObject(manifestFile.readText())
                // Each version gets its own folder, so a new version never reuses the files of
                // another.
                val packDir = File(cacheFolder, manifest.getString("version"))
                val files = manifest.getJSONArray("files")
                for (i in 0 until files.length()) {
                    // Files already present are not fetched again, so only new names cost a
                    // request.
                    val target = File(packDir, files.getString(i))
                    // URL(context, spec) resolves the path against the manifest URL, so
                    // "fonts/Serif.ttf" lands in a fonts folder beside the manifest.
                    if (!target.exists()) fetch.download(URL(manifestUrl, files.getString(i)), target)
                }
                callback.onAssetPackReady(AssetPack(packDir))
            } catch (e: Exception) {
                callback.onAssetPackFailed(e)
            }
        }
    }
}
