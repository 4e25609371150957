/*
 * Initializes application-wide services once, in the constructor: it installs the RxJava
 * undeliverable-exception handler and applies debug mode from legacy preferences. It then
 * publishes the user profile, push configuration and notifications manager through Provider, and
 * sets up crash reporting, native rendering libraries, log level and locale. The order matters
 * where later steps read earlier state: userProfile is built by its property initializer before
 * the init block runs, and crash reporting reads its storage location and app configuration.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.text.TextUtils

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle

import java.util.Locale

/**
 * AppSetup makes sure that environments that are required by application core are created.
 */
public class AppSetup(private val application: Application) {

    public val userProfile: UserProfile = UserProfile.newInstance(application)
    public val notificationsManager: NotificationsManager

    init {
        RxJavaUtils.setUndeliverableExceptionHandler()
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))
        Provider.userProfile = userProfile
        Provider.pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        // The manager is published to Provider inside apply, so Provider holds it as soon as it is
        // built.
        notificationsManager = NotificationsManager(application, userProfile).apply {
            Provider.notificationsManager = this
        }

        // The lambda is invoked once inside setUpCrashReporting, so the storage location is read
        // only at setup time.
        setUpCrashReporting(
            storageLocation = { userProfile.storageLocation }
        )

        IssueRenderingLifecycle.loadNativeLibraries()
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)

        LibraryDeployment.setAssertDebugMode()

        LocaleContextHolder.configure(application, getPreferredLocale())
    }

    /**
     * Returns null and leaves the locale alone when the configured string is empty or not in the
     * accepted list; otherwise, for example "fi" listed as accepted, it also sets the JVM default
     * locale to Locale("fi") before returning it.
     */
    private fun getPreferredLocale(): Locale? {
        val configuredLocale = application.getString(R.string.m_config_preferred_locale)

        if (TextUtils.isEmpty(configuredLocale)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        if (!application.resources.getStringArray(R.array.m_config_accepted_locales).contains(configuredLocale)) {
            Log.warn("Locale '$configuredLocale' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $configuredLocale")
        val locale = Locale(configuredLocale)
        Locale.setDefault(locale)
        return locale
    }

    private fun setUpCrashReporting(storageLocation: () -> StorageOption) {
        Librarian.setUpCrashReportSystem(application, storageLocation())
        Assertions.setAssertionCallback { Librarian.reportError("Assertion failure", null) }

        // Applies the current remote reporting config, or an empty list while appConfig is null.
        fun setRemoteReportingConfig() {
            Librarian.setRemoteReportingConfig(userProfile.appConfig?.remoteReporting ?: emptyList())
        }

        setRemoteReportingConfig()

        // Re-applies the config on every appConfigUpdated emission; the subscription is not
        // disposed here.
        ignoreDisposable(userProfile.appConfigUpdated.subscribeBy { setRemoteReportingConfig() })
    }
}
