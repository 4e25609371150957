package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

class PushNotificationConfigProvider(val userProfile: UserProfile) :
    IPushNotificationConfigProvider {
    /**
     * Returns a [NotificationDataForwarder] that handles push notification data.
     */
    override fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler {
        // A new forwarder is created on each call and bound to the given context.
        return NotificationDataForwarder(context)
    }

    /**
     * @see [PushNotificationsConfiguration]
     * @see [UserProfile.getPushNotificationsConfiguration]
     * @return the push notifications configuration provided by [userProfile].
     */
    override fun getPushNotificationConfig(): PushNotificationsConfiguration? {
        // Null while the user profile has no push configuration; callers treat that as push not
        // being set up yet.
        return userProfile.pushNotificationsConfiguration
    }

    /**
     * These keys are used to read necessary data from push notifications.
     * @return the default keys collected by [NotificationAlertDescription].
     */
    override fun getPushNotificationDataKeys(): List<String> {
        // These keys decide which bundle extras NotificationsManager copies into the data map;
        // keys outside this list are dropped.
        return NotificationAlertDescription.dataKeys
    }
}
