/*
 * Runs a JavaScript filter over feed or article JSON, with a new JavaScriptEngine for each call.
 * The script text is placed first, and the input and analytics context are embedded as quoted
 * string literals. The script calls filter or filterArticle when defined and otherwise echoes the
 * input. Any exception falls back to the untouched input. So does a result of "undefined", "null"
 * or blank text.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider

import org.json.JSONObject

class FeedTransformer(
    private val feedFilterFunctionJs: String
) {

    fun transform(feedJson: String, identifier: String?): String {
        // The filter takes the identifier as its first argument, so without one the feed passes
        // through unchanged.
        if (identifier == null) {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }

        val analyticsPermissions = Provider.analyticsContextProvider.get()?.analyticsContext()
        val analyticsContext = AnalyticsJsonWrapper(analyticsPermissions)

        val engine = JavaScriptEngine()
        // JSONObject.quote makes each value a JS string literal that the script then JSON.parses.
        // For example, feed text {"a":1} reaches filter as an object.
        val code = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(feedJson)};

            (typeof filter !== 'undefined') ? JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput), JSON.parse(${JSONObject.quote(analyticsContext.toString())}))) : feedInput; 
        """

        val result = try {
            // The cast is inside the try, so a non-string result ends in the same fallback as a
            // script error.
            engine.evaluate(code) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            // The engine is closed on this error path and again on the success path below.
            engine.close()
            return feedJson
        }

        engine.close()

        // A filter that returns null is stringified to "null", so the original feed is returned.
        return if (result == "undefined" || result == "null" || result.isBlank()) {
            Log.debug("no results from the transform function")
            feedJson
        } else {
            result
        }
    }

    /**
     * Same flow as transform, but no identifier is needed. filterArticle receives the parsed
     * article and the analytics context.
     */
    fun transformArticle(json: String): String {
        val analyticsPermissions = Provider.analyticsContextProvider.get()?.analyticsContext()
        val analyticsContext = AnalyticsJsonWrapper(analyticsPermissions)

        val engine = JavaScriptEngine()
        val code = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(json)};
            var contextJSON = ${JSONObject.quote(analyticsContext.toString())};

            (typeof filterArticle !== 'undefined') ? JSON.stringify(filterArticle(JSON.parse(feedInput), JSON.parse(contextJSON))) : feedInput;            
        """

        val result = try {
            engine.evaluate(code) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            engine.close()
            return json
        }

        engine.close()

        return when {
            result == "undefined" || result == "null" || result.isBlank() -> {
                Log.debug("no results from the transform function")
                json
            }

            else -> result
        }
    }
}
