/*
 * Creates or deletes a notification channel through the system NotificationManager; a created
 * channel uses default importance and the given badge setting.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtils {
    // Channels exist from API 26; before that there is nothing to create or delete.
    fun configureNotificationChannel(context: Context, id: String, name: String, showBadge: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
        channel.setShowBadge(showBadge)
        // Creating a channel whose id already exists updates it rather than adding a second one.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, id: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.deleteNotificationChannel(id)
    }
}
