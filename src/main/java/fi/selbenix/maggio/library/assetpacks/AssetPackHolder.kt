package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

import java.io.File

/**
 * Helper to fetch a Typeface from asset packs
 * Falls back on the provided Typeface (default)
 */
@JvmOverloads
fun typeface(fontName: String, default: Typeface = Typeface.DEFAULT): Typeface {
    // "default" font name is handled by the Android system
    if (fontName == "default") return Typeface.DEFAULT

    // "system" font name also maps to the system default
    if (fontName == "system") return Typeface.DEFAULT

    // If no asset pack is loaded or the font is not in it, the caller's default is used.
    return AssetPackHolder.assetPack?.fontFile(fontName)?.let { file ->
        Typeface.createFromFile(file)
    } ?: default
}

/**
 * Helper to fetch a Typeface from asset packs
 * Returns null if the font name is null or the font is not found
 */
fun optionalTypeface(fontName: String?): Typeface? {
    // A null name yields null rather than the system default, unlike typeface().
    if (fontName == null) return null

    // "default" font name is handled by the Android system
    if (fontName == "default") return Typeface.DEFAULT

    // "system" font name also maps to the system default
    if (fontName == "system") return Typeface.DEFAULT

    // There is no fallback here, so a font missing from the pack returns null.
    return AssetPackHolder.assetPack?.fontFile(fontName)?.let { file ->
        Typeface.createFromFile(file)
    }
}

/** The asset pack in use. */
object AssetPackHolder {
    @Volatile
    var assetPack: AssetPack? = null
        private set

    fun injectAssetPack(assetPack: AssetPack) {
        this.assetPack = assetPack
    }
}
