package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences
import org.json.JSONArray

/** The tab identifiers of the local news feeds the user chose, in order, kept in preferences. */
class LocalNewsFeedIdListManager(private val preferences: SharedPreferences) {
    var ids: Array<String>
        get() {
            // Empty when nothing has been saved.
            val json = JSONArray(preferences.getString(KEY_IDS, "[]"))
            return Array(json.length()) { json.getString(it) }
        }
        set(value) = preferences.edit().putString(KEY_IDS, JSONArray(value.toList()).toString()).apply()

    private companion object {
        const val KEY_IDS = "LocalNewsFeedIdListManager.ids"
    }
}
