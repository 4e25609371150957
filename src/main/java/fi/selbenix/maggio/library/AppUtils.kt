/*
 * Restarts the process through ProcessPhoenix and keeps an identifier in the legacy preferences to
 * decide when a restart is needed.
 */
package fi.selbenix.maggio.library

import android.content.Context
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils

object AppUtils {
    private const val KEY_RESTART_IDENTIFIER = "AppUtils.forceForegroundRestartIdentifier"

    fun restartApp(context: Context) {
        ProcessPhoenix.triggerRebirth(context)
    }

    fun saveForceForegroundRestartIdentifier(context: Context, identifier: String?) {
        AndroidVersionUtils.legacyPreferences(context).edit().putString(KEY_RESTART_IDENTIFIER, identifier).apply()
    }

    /** Restarts when the config's identifier differs from the one saved at launch. */
    fun restartAppIfIdentifierHasChanged(context: Context, identifier: String?) {
        val saved = AndroidVersionUtils.legacyPreferences(context).getString(KEY_RESTART_IDENTIFIER, null)
        // Null equals null, so a missing saved value together with a missing identifier causes no
        // restart.
        if (saved == identifier) return
        Log.info("Restart identifier changed from $saved to $identifier, restarting")
        // The identifier is saved before restarting, so the new process finds the same value and
        // does not restart again.
        saveForceForegroundRestartIdentifier(context, identifier)
        restartApp(context)
    }
}
