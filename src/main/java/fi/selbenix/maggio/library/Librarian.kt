/*
 * Saves uncaught crashes as text files and sends them, along with reported errors, as JSON POSTs
 * to every configured report URL. The crash handler writes its file before passing the crash on to
 * the previous handler. setRemoteReportingConfig sends and deletes the saved files once a
 * non-empty URL list arrives. The authorization identifier is a random UUID kept in the legacy
 * preferences.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.AndroidVersionUtils
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Error and crash reporting, and the app's authorization identifier. */
object Librarian {
    /**
     * Empty until setRemoteReportingConfig is called, so earlier reports are only logged.
     */
    @Volatile
    private var reportUrls: List<String> = emptyList()
    private var crashDir: File? = null

    /** A crash is written to the storage's crash-reports folder and sent once report URLs are set. */
    fun setUpCrashReportSystem(context: Context, storageOption: StorageOption) {
        crashDir = DataStorage.storageDir(context, storageOption)?.let { File(it, "crash-reports") }
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { crashDir?.run { mkdirs(); File(this, "${System.currentTimeMillis()}.txt").writeText(error.stackTraceToString()) } }
            previousHandler?.uncaughtException(thread, error)
        }
    }

    fun setRemoteReportingConfig(urls: List<String>) {
        reportUrls = urls
        // Each file is deleted right after its send is queued, before the POST completes.
        if (urls.isNotEmpty()) crashDir?.listFiles()?.forEach { send("Crash", it.readText()); it.delete() }
    }

    /** Logs the error and posts it as JSON to the config's remote reporting URLs. */
    fun reportError(message: String, error: Throwable?) {
        Log.error("$message: ${error ?: ""}")
        send(message, error?.stackTraceToString())
    }

    /** Made on first use and kept in preferences. */
    @Synchronized
    fun getAuthorizationIdentifier(context: Context): String {
        val preferences = AndroidVersionUtils.legacyPreferences(context)
        // The check and the write happen under the object's lock, so concurrent first calls get
        // the same identifier.
        return preferences.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_ID, it).apply() }
    }

    private fun send(message: String, details: String?) {
        // The body is built once and shared by the POSTs to all URLs.
        val body = JSONObject().put("message", message).put("details", details).toString().toByteArray()
        reportUrls.forEach { url ->
            ExecutorPool.cpuExecutor.execute {
                runCatching {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body) }
                    // Reading responseCode completes the request; failures are logged and not
                    // retried.
                    Log.debug("Error report sent: HTTP ${connection.responseCode}")
                    connection.disconnect()
                }.onFailure { Log.warn("Could not send error report: $it") }
            }
        }
    }

    private const val KEY_ID = "Librarian.authorizationIdentifier"
}
