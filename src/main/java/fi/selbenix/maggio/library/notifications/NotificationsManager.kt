/*
 * Receives push messages, either as a launch Bundle or as a Firebase RemoteMessage, and forwards
 * their data to the handler made by the config provider. A notification's body is also shown as a
 * long toast when a push configuration exists. Message handling and registration updates both go
 * through an AppStateExecutor. On Android 13 and later it asks once per instance for the
 * notification permission and refreshes the push registration after the user answers.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster

class NotificationsManager internal constructor(private val context: Context, userProfile: UserProfile) {

    /**
     * The token under "push_instance_token" is read from here only so that a missing token can be
     * logged.
     */
    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    private val pushNotificationConfigProvider: IPushNotificationConfigProvider = Provider.pushNotificationConfigProvider

    private val registerer = PushNotificationRegisterer(context, userProfile)
    private val appStateExecutor = AppStateExecutor()

    /**
     * Kept per instance, so a new NotificationsManager may ask for the permission again.
     */
    private var hasAskedForNotificationPermission: Boolean = false

    fun processMessage(data: Bundle?) {
        appStateExecutor.execute {
            if (data != null) {
                // Only "task_id" and the provider's data keys are copied from the Bundle; other
                // extras are dropped, and absent keys map to null.
                val dataMap = ArrayMap<String, String?>()
                dataMap["task_id"] = data.getString("task_id")

                for (key in pushNotificationConfigProvider.getPushNotificationDataKeys()) {
                    dataMap[key] = data.getString(key)
                }

                processData(dataMap)
            }
        }
    }

    fun processMessage(message: RemoteMessage) {
        appStateExecutor.execute {
            Log.info("Received push notification: $message")
            // The toast and the data handling both run for the same message, toast first.
            processNotification(message.notification)
            processData(message.data)
        }
    }

    private fun handleNotification(dataMap: Map<String, String?>) {
        pushNotificationConfigProvider.createPushNotificationDataHandler(context)
            .handleNotification(
                dataMap,
                R.string.default_notification_channel_id,
                R.drawable.issue_download_notification_small_icon,
                LaunchActivity::class.java,
                0
            )
    }

    private fun processData(dataMap: Map<String, String?>?) {
        if (dataMap == null) {
            Log.warn("Wrong data in FCM message")
            return
        }

        val pushToken: String? = preferences.getString("push_instance_token", null)
        val taskId: String? = dataMap["task_id"]

        // A missing token or task id is only logged; the map still reaches the handler.
        if (pushToken == null) {
            Log.warn("No token stored available.")
        }

        if (taskId == null) {
            Log.warn("Notification id is missing from  message")
        }

        handleNotification(dataMap)
    }

    private fun processNotification(notification: RemoteMessage.Notification?) {
        val config: PushNotificationsConfiguration? = pushNotificationConfigProvider.getPushNotificationConfig()
        // Without a push configuration, the notification part is ignored and no toast appears.
        if (notification != null && config != null) {
            showNotificationToast(notification)
        }
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        Handler(Looper.getMainLooper()).post {
            // return@post leaves only the posted block: with no body or no toast poster at that
            // moment, nothing is shown.
            val body: String = (notification.body ?: return@post)
            val toastPoster: ForegroundToastPoster = Provider.toastPoster.get() ?: return@post

            toastPoster.post(body, Toast.LENGTH_LONG)
        }
    }

    fun checkNotificationFromBundle(bundle: Bundle?): Boolean {
        // Matches the key that processMessage(Bundle) copies, so a launch Bundle carrying a
        // task_id counts as a notification.
        return bundle?.getString("task_id") != null
    }

    fun requestNotificationPermissionIfNeeded(activity: AppCompatActivity) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AndroidVersionUtils.areNotificationsEnabled(activity) && !hasAskedForNotificationPermission) {
            // AndroidX requires registerForActivityResult before the activity reaches STARTED, so
            // this should be called early, for example from onCreate.
            activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                // Runs whether the permission was granted or denied, so the registration reflects
                // the user's answer.
                updateRegistration()
            }.launch(Manifest.permission.POST_NOTIFICATIONS)

            hasAskedForNotificationPermission = true
        }
    }

    fun updateRegistration() {
        // Deferred through the executor like message handling, so the registerer only runs when
        // the executor releases the block.
        appStateExecutor.execute { registerer.updateRegistrationIfNeeded() }
    }
}
