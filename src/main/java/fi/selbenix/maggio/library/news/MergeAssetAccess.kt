/*
 * Reads named text files, the merge scripts, from an asset pack's assets directory.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

import java.io.File

/**
 * Reads the merge scripts of the asset pack.
 */
class MergeAssetAccess(private val assetsDir: File) {
    /**
     * Gives null when the name is missing or names something other than a regular file, such as a
     * directory.
     */
    fun readText(fileName: String): String? = File(assetsDir, fileName).takeIf { it.isFile }?.readText()

    companion object {
        fun fromAssetPack(assetPack: AssetPack): MergeAssetAccess = MergeAssetAccess(assetPack.assetsDirFile)
    }
}
