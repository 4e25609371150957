package fi.selbenix.maggio.library.util

import android.content.Context
import androidx.annotation.StringRes

/** Strings in the app's chosen locale. */
class LocaleContext(val context: Context) {
    /**
     * formatArgs are formatted in the locale of the wrapped context.
     */
    fun getString(@StringRes resId: Int, vararg formatArgs: Any?): String = context.getString(resId, *formatArgs)
}
