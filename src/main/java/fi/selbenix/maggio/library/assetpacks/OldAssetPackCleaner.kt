package fi.selbenix.maggio.library.assetpacks

/** Deletes the folders of other asset pack versions beside the one in use. */
internal class OldAssetPackCleaner {
    fun removeOtherAssetPacks(current: AssetPack) {
        // Files such as the cached manifest stay; every other sibling folder is deleted.
        current.assetsDir.parentFile?.listFiles()
            ?.filter { it.isDirectory && it != current.assetsDir }
            ?.forEach { it.deleteRecursively() }
    }
}
