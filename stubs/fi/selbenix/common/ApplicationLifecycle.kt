// Replacement of the outside library fi.selbenix.common: app foreground/background changes from the count of started activities.
package fi.selbenix.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Used from the main thread; by default it watches the process's Application. */
class ApplicationLifecycle(
    private val callbacks: Callbacks,
    application: Application = currentApplication(),
) {
    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }

    private var startedActivities = 0
    private var changingConfigurations = false

    /** True while no activity is started. */
    val appInBackground: Boolean get() = startedActivities == 0

    init {
        application.registerActivityLifecycleCallbacks(object : ActivityCallbacks() {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ > 0) return
                // An activity recreated for a configuration change is no return to the foreground.
                if (changingConfigurations) changingConfigurations = false else callbacks.onAppToForeground()
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities > 0) return
                if (activity.isChangingConfigurations) changingConfigurations = true else callbacks.onAppToBackground()
            }
        })
    }

    private companion object {
        fun currentApplication(): Application =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
    }
}

/** Activity lifecycle callbacks that ignore every event not overridden. */
internal abstract class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
