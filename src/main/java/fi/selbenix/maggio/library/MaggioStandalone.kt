package fi.selbenix.maggio.library

import android.app.Application
import java.util.concurrent.CopyOnWriteArraySet

/** Owns the app's state: sets up the app once per process and tells listeners how its launch goes. */
object MaggioStandalone {
    interface AppStateListener {
        fun onAppStateChanged(state: AppState, message: String?)
    }

    private val listeners = CopyOnWriteArraySet<AppStateListener>()

    @Volatile
    var state: AppState = AppState.UNINITIALIZED
        private set

    /**
     * Holds the app so it lives as long as the process.
     */
    private var app: MaggioStandaloneApp? = null

    fun start(application: Application) {
        // After SD_CARD_MISSING or an error, start does nothing again in this process.
        if (state != AppState.UNINITIALIZED) return
        val setup = AppSetup(application)
        // The launch waits until the user has moved the data off the missing SD card.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(setup.userProfile.storageLocation, application)) {
            setState(AppState.SD_CARD_MISSING, null)
            return
        }
        // Listeners see WAITING before OK or RECOVERABLE_ERROR.
        setState(AppState.WAITING, null)
        app = MaggioStandaloneApp(application, setup.userProfile, setup.notificationsManager).apply {
            appLaunchListener = object : MaggioStandaloneApp.AppLaunchListener {
                override fun onAppReadyToLaunch() = setState(AppState.OK, null)
                override fun onAppInitializationFailed(error: String?) = setState(AppState.RECOVERABLE_ERROR, error)
            }
        }
    }

    fun addAppStateListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    fun removeAppStateListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    /**
     * Set before the listeners run, so reading state inside a callback gives newState.
     */
    private fun setState(newState: AppState, message: String?) {
        state = newState
        listeners.forEach { it.onAppStateChanged(newState, message) }
    }
}
