package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

/**
 * Finds the asset pack's HTML pages; NewsArticleHttpServer serves them (and the MRAID file).
 */
object AssetPackHtmlProvider {
    /**
     * configure and url can run on different threads, so a configured folder is seen by later
     * calls.
     */
    @Volatile
    private var assetsDir: File? = null

    val isConfigured: Boolean
        get() = assetsDir != null

    @Suppress("UNUSED_PARAMETER")
    fun configure(assetPack: AssetPack, mraidFileProvider: () -> File?) {
        // The MRAID provider is not kept here.
        assetsDir = assetPack.assetsDir
    }

    /** The page's URL on the local server listening on [port], null when the pack lacks it. */
    fun url(port: Int, file: AssetPackHtmlFile): String? =
        assetsDir?.takeIf { File(it, file.fileName).isFile }
            ?.let { "http://127.0.0.1:$port/${file.fileName}" }
}
