package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.Log
import fi.selbenix.rxjava.SingleEmitter

/** Checks a downloaded pack, puts it in use and removes the older ones; emits whether it did. */
internal class AssetPackRequestCallback(
    private val downloader: AssetPackDownloader,
    private val url: String,
    private val emitter: SingleEmitter<Boolean>,
) {
    fun onAssetPackReady(assetPack: AssetPack) {
        // A pack that fails the check is neither used nor allowed to delete other packs.
        val valid = downloader.sanityCheckAssetPack(url, assetPack)
        if (valid) {
            AssetPackHolder.injectAssetPack(assetPack)
            downloader.oldAssetPackCleaner.removeOtherAssetPacks(assetPack)
        }
        emitter.onSuccess(valid)
    }

    fun onAssetPackFailed(error: Exception) {
        Log.error("Asset pack download from $url failed: $error")
        // A failure is emitted as false, not as an error, so subscribers get one Boolean either
        // way.
        emitter.onSuccess(false)
    }
}
