/*
 * Provides the push token as a Single. It comes from preferences when already stored, else from
 * FirebaseTokenUpdater, and a fetched token is stored under the key PushNotificationRegisterer
 * also uses.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.rxjava.Single

class FirebaseTokenUpdateListener(private val preferences: SharedPreferences) {
    /** Emits the stored push token, first fetching and storing one when there is none. */
    fun ensureFirebaseId(): Single<String> = Single.create { emitter ->
        val stored = preferences.getString(PushNotificationRegisterer.TOKEN_KEY, null)
        if (stored != null) {
            emitter.onSuccess(stored)
            return@create
        }
        // A null token fails the Single with IllegalStateException, and an update error fails it
        // too.
        FirebaseTokenUpdater().updateToken({ token ->
            if (token == null) {
                emitter.onError(IllegalStateException("No push token"))
            } else {
                preferences.edit().putString(PushNotificationRegisterer.TOKEN_KEY, token).apply()
                emitter.onSuccess(token)
            }
        }, emitter::onError)
    }
}
