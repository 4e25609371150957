/*
 * Forwards each received push message and each token change to the app-wide notifications manager;
 * a new token triggers a registration update and is not passed along itself.
 */
package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.Provider

/** Where the push service delivers messages and new tokens. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) = Provider.notificationsManager.processMessage(message)

    override fun onNewToken(token: String) = Provider.notificationsManager.updateRegistration()
}
