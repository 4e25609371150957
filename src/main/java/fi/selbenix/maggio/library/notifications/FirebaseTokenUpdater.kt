/*
 * Fetches the current Firebase Messaging token and passes it to the completion callback, or logs
 * the failure and passes the exception to the error callback; both listeners run on the main
 * thread and clear the stored task.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.maggio.library.Librarian

class FirebaseTokenUpdater {

    private var instanceIdTask: Task<String>? = null

    fun updateToken(
        completion: (String?) -> Unit,
        error: (Exception) -> Unit
    ) {
        val task = FirebaseMessaging.getInstance().token

        val callback: (String?) -> Unit = { token ->
            completion(token)

            instanceIdTask = null
        }

        // A success with a null token still goes to completion, so callers must handle null.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { callback(it) }
            .addOnFailureListener(TaskExecutors.MAIN_THREAD) {
                Librarian.reportError("Error getting Firebase ID", it)

                error(it)

                instanceIdTask = null
            }

        instanceIdTask = task
    }
}
