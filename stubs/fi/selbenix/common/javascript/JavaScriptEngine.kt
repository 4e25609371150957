// Replacement of the outside library fi.selbenix.common: a JavaScript engine over Rhino (interpreted, ES6).
package fi.selbenix.common.javascript

import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

/** Scripts share one global scope until [close]; each call may come from any thread. */
class JavaScriptEngine {
    private var scope: Scriptable? = withContext { it.initStandardObjects() }

    /**
     * Runs [script] and gives its completion value: a String for strings, a Number, a Boolean,
     * a Rhino object, or null for undefined and null.
     */
    fun evaluate(script: String): Any? {
        val scope = checkNotNull(scope) { "JavaScriptEngine is closed" }
        return withContext { context ->
            when (val result = context.evaluateString(scope, script, "script", 1, null)) {
                null, is Undefined -> null
                is CharSequence -> result.toString()
                else -> result
            }
        }
    }

    fun close() {
        scope = null
    }

    private fun <T> withContext(block: (Context) -> T): T {
        val context = Context.enter()
        try {
            context.optimizationLevel = -1
            context.languageVersion = Context.VERSION_ES6
            return block(context)
        } finally {
            Context.exit()
        }
    }
}
