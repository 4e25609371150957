// Replacement of the outside library fi.selbenix.common: an identifier made once per installation and kept in preferences.
package fi.selbenix.common.analytics

import android.content.SharedPreferences
import java.util.UUID

class AppInstallIdentifier(private val preferences: SharedPreferences) {
    val identifier: String
        @Synchronized get() = preferences.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }

    companion object {
        private const val KEY = "app_install_identifier"

        @Volatile private var current: AppInstallIdentifier? = null

        val provider: AppInstallIdentifier? get() = current

        fun setProvider(provider: AppInstallIdentifier) {
            current = provider
        }
    }
}
