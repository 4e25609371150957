package fi.selbenix.maggio.library.ui

import android.app.Activity
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.UserProfile

object SettingsPageInteractor {
    /** Keeps the new storage location in the profile and restarts, so every store opens there. */
    @JvmStatic
    fun setStorageLocation(userProfile: UserProfile, storageOption: StorageOption, activity: Activity) {
        // Choosing the current location does not restart.
        if (userProfile.storageLocation == storageOption) return
        // Saved before the restart, so the new process reads it.
        userProfile.storageLocation = storageOption
        AppUtils.restartApp(activity)
    }
}
