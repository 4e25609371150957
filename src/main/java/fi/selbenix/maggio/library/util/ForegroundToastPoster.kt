package fi.selbenix.maggio.library.util

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle

/** Shows toasts on the main thread, only while the app is in the foreground. */
class ForegroundToastPoster(private val application: Application, private val applicationLifecycle: ApplicationLifecycle) {
    private val handler = Handler(Looper.getMainLooper())

    fun post(text: String, duration: Int) {
        handler.post {
            // Checked when the post runs, not when it is called. A toast posted while the app is
            // in the background is dropped.
            if (!applicationLifecycle.appInBackground) Toast.makeText(application, text, duration).show()
        }
    }
}
