/*
 * Holds one app-wide LocaleContext, built from a context whose configuration carries the chosen
 * locale.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleContextHolder {
    /**
     * Reading this before the first configure call throws, because it is lateinit.
     */
    lateinit var localeContext: LocaleContext
        private set

    /** A null locale keeps the application's own. */
    fun configure(context: Context, locale: Locale?) {
        val localized = if (locale == null) {
            context
        } else {
            context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(locale) })
        }
        localeContext = LocaleContext(localized)
    }
}
