// Replacement of the outside library fi.selbenix.common: logging with a level, written to android.util.Log.
package fi.selbenix.common

object Log {
    private const val TAG = "maggio"

    /** Lowest android.util.Log priority that is written (VERBOSE 2 … ERROR 6). */
    @JvmStatic
    var level: Int = android.util.Log.DEBUG

    @JvmStatic fun verbose(message: String) = write(android.util.Log.VERBOSE, message)
    @JvmStatic fun debug(message: String) = write(android.util.Log.DEBUG, message)
    @JvmStatic fun info(message: String) = write(android.util.Log.INFO, message)
    @JvmStatic fun warn(message: String) = write(android.util.Log.WARN, message)
    @JvmStatic fun error(message: String) = write(android.util.Log.ERROR, message)
    @JvmStatic fun error(error: Throwable) = write(android.util.Log.ERROR, android.util.Log.getStackTraceString(error))

    /** The message is built only when the level is written. */
    fun debug(message: () -> String) {
        if (level <= android.util.Log.DEBUG) debug(message())
    }

    fun error(message: () -> String) {
        if (level <= android.util.Log.ERROR) error(message())
    }

    private fun write(priority: Int, message: String) {
        if (priority >= level) android.util.Log.println(priority, TAG, message)
    }
}
