package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import fi.selbenix.common.notifications.PushNotificationDataHandler

/**
 * Posts a push message as a notification ("title", "body"); its tap opens [activityClass] with
 * the message data as string extras, which IntentChecker reads.
 */
class NotificationDataForwarder(private val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(
        data: Map<String, String?>,
        channelIdRes: Int,
        smallIconRes: Int,
        activityClass: Class<*>,
        pendingIntentFlags: Int,
    ) {
        // CLEAR_TOP reuses a running activity instead of stacking a new one.
        val intent = Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // Each message gets its own id, so an earlier notification keeps its own extras.
        val id = (data["task_id"] ?: data.toString()).hashCode()
        // The same id with FLAG_UPDATE_CURRENT replaces an earlier message's extras for a repeated
        // task_id. FLAG_IMMUTABLE is required from Android 12.
        val contentIntent = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE or pendingIntentFlags,
        )
        val notification = NotificationCompat.Builder(context, context.getString(channelIdRes))
            .setSmallIcon(smallIconRes)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // A message with the same id replaces the earlier notification.
        context.getSystemService(NotificationManager::class.java)?.notify(id, notification)
    }
}
