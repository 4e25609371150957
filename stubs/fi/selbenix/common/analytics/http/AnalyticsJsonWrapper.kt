// Replacement of the outside library fi.selbenix.common: renders an analytics map as JSON text.
package fi.selbenix.common.analytics.http

import org.json.JSONObject

/** toString() gives the map (nested maps, lists and arrays included) as a JSON object; null gives "{}". */
class AnalyticsJsonWrapper(private val values: Map<String, Any?>?) {
    override fun toString(): String = JSONObject(values ?: emptyMap<String, Any?>()).toString()
}
