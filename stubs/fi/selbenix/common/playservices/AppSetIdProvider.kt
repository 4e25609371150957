// Replacement of the outside library fi.selbenix.common: stand-in for the Play app set id service: an id made once and kept in preferences.
package fi.selbenix.common.playservices

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.UUID

data class AppSetInfo(val identifier: String)

object AppSetIdProvider {
    private const val KEY = "app_set_identifier"

    fun appSetIdentifier(context: Context): Single<AppSetInfo> = Single.fromCallable {
        synchronized(this) {
            val preferences = AndroidVersionUtils.legacyPreferences(context)
            val id = preferences.getString(KEY, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }
            AppSetInfo(id)
        }
    }.subscribeOn(Schedulers.from(ExecutorPool.fsExecutor))
}
