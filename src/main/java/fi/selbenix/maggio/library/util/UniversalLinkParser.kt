package fi.selbenix.maggio.library.util

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONObject
import java.util.UUID

/**
 * Parses links with the news config's universalLinkParserJs, which defines `parse(url)` returning
 * null (no universal link) or one of `{"type": "article", "id": <publisher id>}`,
 * `{"type": "section", "url": <feed url>}`, `{"type": "tab", "name": <tab (group) name>}`,
 * `{"type": "edition", "id": <uuid>}`, `{"type": "asset", "filename": <asset pack page>}`,
 * `{"type": "signIn" | "register" | "purchase", "info": {<strings for the page>}}`.
 */
class UniversalLinkParser(private val parserJs: String) {
    private val engine = JavaScriptEngine()

    fun parse(link: String): UniversalLinkParserResult = try {
        // The link is quoted as a JavaScript string literal. The whole parser script is evaluated
        // again on every call.
        val json = engine.evaluate("$parserJs\nJSON.stringify(parse(${JSONObject.quote(link)}));") as? String
        // A JavaScript null stringifies to "null", and a result that isn't a string also counts as
        // no link.
        if (json == null || json == "null") UniversalLinkParserResult.None else result(JSONObject(json))
    } catch (e: Exception) {
        // Any script or JSON error counts as no universal link.
        Log.error(e)
        UniversalLinkParserResult.None
    }

    /**
     * An unknown or missing type gives None. A missing field or a bad UUID throws, and parse turns
     * that into None.
     */
    private fun result(json: JSONObject): UniversalLinkParserResult = when (json.optString("type")) {
        "article" -> UniversalLinkParserResult.Article(json.getString("id"))
        "section" -> UniversalLinkParserResult.SectionFrontUrl(json.getString("url"))
        "tab" -> UniversalLinkParserResult.Tab(json.getString("name"))
        "edition" -> UniversalLinkParserResult.Edition(UUID.fromString(json.getString("id")))
        "asset" -> UniversalLinkParserResult.Asset(json.getString("filename"))
        "signIn" -> UniversalLinkParserResult.SignIn(info(json))
        "register" -> UniversalLinkParserResult.Register(info(json))
        "purchase" -> UniversalLinkParserResult.Purchase(info(json))
        else -> UniversalLinkParserResult.None
    }

    fun invalidate() {
        engine.close()
    }

    private fun info(result: JSONObject): Map<String, String> {
        // A missing info object gives an empty map, not an error.
        val info = result.optJSONObject("info") ?: return emptyMap()
        return info.keys().asSequence().associateWith { info.getString(it) }
    }
}
