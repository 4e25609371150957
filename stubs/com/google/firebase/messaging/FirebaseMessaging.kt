// Stand-in for Firebase Cloud Messaging (not served here): no push service; the push token is made once on this device and kept in a file of the temp dir (the app's cache dir on Android).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Unlike Firebase, the file is read on the calling thread and the task is already complete.
     */
    val token: Task<String>
        get() = try {
            Tasks.forResult(deviceToken())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    @Synchronized
    private fun deviceToken(): String {
        val file = File(System.getProperty("java.io.tmpdir"), "push-service-token")
        if (!file.exists()) {
            file.writeText(UUID.randomUUID().toString())
        }
        return file.readText()
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
