package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import org.json.JSONObject

internal class PushNotificationRegisterer(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") userProfile: UserProfile,
) {
    private val preferences = AndroidVersionUtils.legacyPreferences(context)

    /**
     * A null token skips registration.
     */
    fun updateRegistrationIfNeeded() {
        // FirebaseTokenUpdater reports a failure itself; registration is tried again next time.
        FirebaseTokenUpdater().updateToken({ token -> token?.let(::updateRegistration) }, {})
    }

    /**
     * Registers the token while notifications are enabled and deregisters it while they are not,
     * when the token or that state differs from what was last sent. The body POSTed to the
     * config's registration URL is {"token": "...", "platform": "android", "enabled": true|false}.
     */
    private fun updateRegistration(token: String) {
        val enabled = AndroidVersionUtils.areNotificationsEnabled(context)
        // The latest token is always stored, even when nothing is sent.
        preferences.edit().putString(TOKEN_KEY, token).apply()
        // Nothing is sent when neither the token nor the enabled state has changed. At first there
        // is no sent token, so the first call always sends.
        if (token == preferences.getString(SENT_TOKEN_KEY, null) &&
            enabled == preferences.getBoolean(SENT_ENABLED_KEY, false)
        ) {
            return
        }
        val body = JSONObject().put("token", token).put("platform", "android").put("enabled", enabled)
        if (enabled) {
            NotificationRequestHandler.registerToken(body)
        } else {
            NotificationRequestHandler.deregisterToken(body)
        }
        // This is recorded when the request is issued, not when it succeeds.
        preferences.edit().putString(SENT_TOKEN_KEY, token).putBoolean(SENT_ENABLED_KEY, enabled).apply()
    }

    companion object {
        const val TOKEN_KEY = "push_instance_token"
        private const val SENT_TOKEN_KEY = "push_sent_token"
        private const val SENT_ENABLED_KEY = "push_sent_enabled"
    }
}
