package fi.selbenix.maggio.library.event

import android.app.Activity
import fi.selbenix.common.analytics.LibraryEventLogger

/** Makes the event loggers that belong to one activity. */
class ActivityLoggersCreator(private val create: (Activity) -> List<LibraryEventLogger>) {
    /**
     * Each call runs the factory anew, and the result is not cached.
     */
    fun createExternalLoggers(activity: Activity): List<LibraryEventLogger> = create(activity)
}
