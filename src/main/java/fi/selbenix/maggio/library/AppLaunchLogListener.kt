package fi.selbenix.maggio.library

/**
 * MaggioLaunchLogListenerHolder forwards both calls to registered listeners.
 */
interface AppLaunchLogListener {
    fun onLogChanged(message: String)

    // step is a LaunchCompletedSteps value.
    fun onStepCompleted(step: Int)
}
