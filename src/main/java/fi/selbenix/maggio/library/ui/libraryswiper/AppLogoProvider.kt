package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import java.io.File

/** The top bar logo: the config's logoAsset file of the asset pack; null when there is none. */
class AppLogoProvider(private val config: TopBarConfig?) {
    /**
     * Resolved once on first use; a later asset pack change is not picked up.
     */
    val appLogoDrawable: Drawable? by lazy {
        // Gson may leave logoAsset null although the type says otherwise.
        val name: String? = config?.logoAsset
        val dir = AssetPackHolder.assetPack?.assetsDir
        // An empty name is treated like none, and a file that can't be decoded also gives null.
        if (name.isNullOrEmpty() || dir == null) null else Drawable.createFromPath(File(dir, name).path)
    }

    fun getAppLogoDrawableForTopBarWithButtons(): Drawable? = appLogoDrawable
}
