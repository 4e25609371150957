// Stand-in for the issue reader (fi.selbenix.maggio.reader, not served here): only its global key-value store, kept in preferences.
package fi.selbenix.maggio.reader

import android.content.Context
import fi.selbenix.common.KeyValueStore

object Maggio {
    @JvmStatic
    fun getGlobalKeyValueStore(context: Context): KeyValueStore =
        KeyValueStore(context.getSharedPreferences("maggio_global_store", Context.MODE_PRIVATE))
}
