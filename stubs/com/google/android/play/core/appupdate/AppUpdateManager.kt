// Stand-in for the store's in-app update service (not served here): the store has no newer version of the app; only a test's own call to setUpdateAvailableForTest offers one, and a started update is only noted.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting

@Suppress("UNUSED_PARAMETER")
class AppUpdateManager(context: Context) {
    /** Gives true when the store has a newer version of the app. */
    fun checkForUpdate(listener: (Boolean) -> Unit) {
        listener(updateAvailable)
    }

    /** Starts the store's update, [IMMEDIATE] (the app waits for it) or [FLEXIBLE] (it downloads in the background). */
    fun startUpdate(activity: Activity, updateType: Int) {
        startedUpdateType = updateType
    }

    companion object {
        const val FLEXIBLE = 0
        const val IMMEDIATE = 1

        @Volatile
        private var updateAvailable = false

        @Volatile
        @VisibleForTesting
        var startedUpdateType: Int? = null
            private set

        @VisibleForTesting
        @JvmStatic
        fun setUpdateAvailableForTest(available: Boolean) {
            updateAvailable = available
        }
    }
}
