/*
 * Lets an app supply its push settings: a handler for incoming push data, the push configuration
 * (which may be null) and the data keys.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationsConfiguration

interface IPushNotificationConfigProvider {
    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler

    fun getPushNotificationConfig(): PushNotificationsConfiguration?

    fun getPushNotificationDataKeys(): List<String>
}
