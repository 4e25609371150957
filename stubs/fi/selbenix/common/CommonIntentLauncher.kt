// Replacement of the outside library fi.selbenix.common: opening links in the browser.
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object CommonIntentLauncher {
    /** The app's tint colour from the config, for browser views that take one. */
    var tintColor: Int? = null
        private set

    fun configureCommonIntentLauncher(tintColor: Int) {
        this.tintColor = tintColor
    }

    fun openUrlInExternalBrowser(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app opens $url")
        }
    }
}
