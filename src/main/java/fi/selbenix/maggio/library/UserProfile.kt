/*
 * Wraps the legacy preferences and an appconfig.json file in the app's files folder. The app
 * config is parsed from that file on construction and replaced by updateAppConfig, which writes
 * the file first and then emits the new config to appConfigUpdated subscribers. The other
 * properties read and write preferences directly, and the derived configurations read the current
 * appConfig on each access.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File

/** The app config (kept on disk for the next start) and the user's settings and authorization (preferences). */
class UserProfile private constructor(private val context: Context) {
    private val preferences = AndroidVersionUtils.legacyPreferences(context)
    private val appConfigFile = File(context.filesDir, "appconfig.json")
    /**
     * A PublishSubject replays nothing, so only subscribers present at an update receive it, and
     * the config loaded from disk is never emitted.
     */
    private val appConfigSubject = PublishSubject.create<AppConfig>()

    @JvmField
    val appConfigUpdated: Observable<AppConfig> = appConfigSubject

    @Volatile
    var appConfig: AppConfig? = if (appConfigFile.exists()) parse(appConfigFile.readText()) else null
        private set

    val tabConfigurations: Array<TabConfiguration>? get() = appConfig?.tabConfigurations

    // The tabs that a tab group holds, or all when the config has no groups.
    val tabConfigurationsFilteredWithTabGroups: Array<TabConfiguration>?
        get() {
            val config = appConfig ?: return null
            // Null groups give every tab. With groups, a tab stays only if some group holds its
            // identifier, so tabs in no group are dropped.
            val groups = config.tabGroups ?: return config.tabConfigurations
            return config.tabConfigurations?.filter { tab -> groups.any { it.hasTabId(tab.identifier) } }?.toTypedArray()
        }

    @get:JvmName("getUIConfiguration")
    val uiConfiguration get() = UIConfiguration(appConfig?.colorsConfiguration ?: ColorConfiguration())
    val httpAnalyticsConfiguration get() = appConfig?.httpAnalyticsConfiguration
    val pushNotificationsConfiguration get() = appConfig?.pushNotificationsConfiguration

    // Editions are rendered at the system font scale.
    val zoomFactor: Float get() = context.resources.configuration.fontScale

    var storageLocation: StorageOption
        get() = StorageOption.values().firstOrNull { it.name == preferences.getString(KEY_STORAGE, null) } ?: StorageOption.INTERNAL
        // Written at once: a change of storage is followed by a restart of the app.
        set(value) {
            preferences.edit().putString(KEY_STORAGE, value.name).commit()
        }

    var authorizationToken: String?
        get() = preferences.getString(KEY_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_TOKEN, value).apply()

    var userName: String?
        get() = preferences.getString(KEY_USER_NAME, null)
        set(value) = preferences.edit().putString(KEY_USER_NAME, value).apply()

    fun hasAppConfig(): Boolean = appConfig != null

    /** Keeps a downloaded app config and emits it; false when it does not parse. */
    fun updateAppConfig(json: String): Boolean {
        val config = parse(json) ?: return false
        // The file is written before the field changes, so an IOException here leaves the old
        // config in place.
        appConfigFile.writeText(json)
        appConfig = config
        appConfigSubject.onNext(config)
        return true
    }

    fun clearAuthorization() {
        authorizationToken = null
        userName = null
    }

    /**
     * Any Gson failure gives null instead of throwing.
     */
    private fun parse(json: String): AppConfig? =
        runCatching { GsonProvider.defaultGson.fromJson(json, AppConfig::class.java) }.onFailure { Log.error("Invalid app config: $it") }.getOrNull()

    class UIConfiguration(val colorsConfiguration: ColorConfiguration)

    companion object {
        private const val KEY_STORAGE = "UserProfile.storageLocation"
        private const val KEY_TOKEN = "UserProfile.authorizationToken"
        private const val KEY_USER_NAME = "UserProfile.userName"

        // Keeps the application context, so the profile does not hold an activity.
        fun newInstance(context: Context) = UserProfile(context.applicationContext)
    }
}
