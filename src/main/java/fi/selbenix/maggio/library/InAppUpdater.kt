package fi.selbenix.maggio.library

import android.app.Activity
import android.view.ViewGroup
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * Asks the app store's in-app update service for a newer version. The service is not available
 * here; its stand-in, [updateAvailable], never has an update.
 */
@Suppress("UNUSED_PARAMETER")
class InAppUpdater(activity: Activity, private val config: InAppUpdateConfig, container: ViewGroup, localeContext: LocaleContext) {
    private var destroyed = false
    private val updateAvailable = false

    fun checkForUpdates() {
        if (!destroyed && !updateAvailable) Log.debug("In-app update (${config.updateType}): none available")
    }

    fun onDestroy() {
        destroyed = true
    }
}
