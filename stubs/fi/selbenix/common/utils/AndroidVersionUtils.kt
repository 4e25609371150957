// Replacement of the outside library fi.selbenix.common: Android helpers (legacy preferences, notification permission, handlers).
package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat

object AndroidVersionUtils {
    /** The default SharedPreferences file ("<package>_preferences"). */
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** A handler on the calling thread's looper, or on the main looper when the thread has none. */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}

fun Handler.postDelayed(delayMillis: Long, block: () -> Unit): Boolean = postDelayed(Runnable(block), delayMillis)
