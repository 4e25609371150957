// Replacement of the outside library fi.selbenix.common: a string key-value store over SharedPreferences.
package fi.selbenix.common

import android.content.SharedPreferences

class KeyValueStore(private val preferences: SharedPreferences) {
    operator fun get(key: String): String? = preferences.getString(key, null)

    /** A null value removes the key. */
    operator fun set(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
