// Replacement of the outside library fi.selbenix.common: the shared Gson, which reads ColorGroups.
package fi.selbenix.common.appconfig

import android.graphics.Color
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

object GsonProvider {
    /** A ColorGroup is read from "#RRGGBB"/"#AARRGGBB" (both themes) or {"light": …, "dark": …} (dark defaults to light). */
    val defaultGson: Gson = GsonBuilder()
        .registerTypeAdapter(ColorGroup::class.java, JsonDeserializer { json, _, _ ->
            if (json.isJsonObject) {
                val light = color(json.asJsonObject["light"])
                ColorGroup(light, json.asJsonObject["dark"]?.let(::color) ?: light)
            } else {
                ColorGroup(color(json))
            }
        })
        .create()

    private fun color(json: JsonElement): Int {
        val value = json.asJsonPrimitive
        return if (value.isNumber) value.asInt else Color.parseColor(value.asString)
    }
}
