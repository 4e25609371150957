// Replacement of the outside library fi.selbenix.common: an Executor that posts to the main thread.
package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object UiThreadExecutor : Executor {
    override fun execute(command: Runnable) {
        Handler(Looper.getMainLooper()).post(command)
    }
}
