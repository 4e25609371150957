/*
 * Persists the analytics map of the last entitlements answer as JSON in a single file, so it
 * survives restarts. load gives null when the file is missing or cannot be parsed, and save with
 * null deletes the file.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import java.io.File

/** Keeps the analytics data of the last entitlements answer in the app's files. */
class EntitlementsAnalyticsDataStore(context: Context, private val gson: Gson) {
    private val file = File(context.filesDir, "entitlements-analytics.json")

    fun load(): Map<String, Any>? {
        if (!file.exists()) {
            return null
        }
        return try {
            // Gson reads JSON numbers into this Map<String, Any> as Doubles.
            gson.fromJson(file.readText(), object : TypeToken<Map<String, Any>>() {}.type)
        } catch (e: Exception) {
            Log.error("Could not read entitlements analytics data: $e")
            null
        }
    }

    /** Null removes the stored data. */
    fun save(data: Map<String, Any>?) {
        if (data == null) {
            file.delete()
        } else {
            file.writeText(gson.toJson(data))
        }
    }
}
