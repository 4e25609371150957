package fi.selbenix.maggio.library.assetpacks

import java.io.File

/** A downloaded asset pack: HTML pages, fonts and the MRAID script in one folder. */
class AssetPack(val assetsDir: File) {
    val assetsDirFile: File get() = assetsDir

    val mraidFile: File? get() = file("mraid.js")

    /**
     * Tries the name as given, then with .ttf, then with .otf.
     */
    fun fontFile(fontName: String): File? = file(fontName) ?: file("$fontName.ttf") ?: file("$fontName.otf")

    private fun file(name: String): File? =
        if (assetsDir.path.isEmpty()) null else File(assetsDir, name).takeIf { it.isFile }

    companion object {
        // The pack of a config that names none: an empty path, no files.
        fun noAssetPack(): AssetPack = AssetPack(File(""))
    }
}
