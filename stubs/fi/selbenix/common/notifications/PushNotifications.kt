// Replacement of the outside library fi.selbenix.common: push notification configuration, data keys and the data handler interface.
package fi.selbenix.common.notifications

import java.net.URL

/** Where push tokens are registered (and deregistered). */
data class PushNotificationsConfiguration(val registrationUrl: URL?)

object NotificationAlertDescription {
    /** The keys of a push message's data that the app reads (besides "task_id"). */
    val dataKeys: List<String> = listOf("title", "body", "article_id", "tab", "section_url", "asset")
}

interface PushNotificationDataHandler {
    fun handleNotification(
        data: Map<String, String?>,
        channelIdRes: Int,
        smallIconRes: Int,
        activityClass: Class<*>,
        pendingIntentFlags: Int,
    )
}
