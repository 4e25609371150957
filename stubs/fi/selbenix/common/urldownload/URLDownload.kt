// Replacement of the outside library fi.selbenix.common: one HTTP request over HttpURLConnection, to memory or to a file.
package fi.selbenix.common.urldownload

import fi.selbenix.common.UiThreadExecutor
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executor

class URLDownload(val url: URL, val destination: File? = null) {
    enum class RequestMethod { GET, POST, DELETE }

    interface Listener {
        fun onDownloadCompleted(download: URLDownload)

        /** [error] is an [HttpStatusException] when the server answered with a status of 400 or more. */
        fun onDownloadFailed(download: URLDownload, error: Exception)
    }

    class HttpStatusException(val statusCode: Int) : IOException("HTTP status $statusCode")

    var requestMethod = RequestMethod.GET
    var contentType: String? = null
    var bytesToUpload: ByteArray? = null
    val requestHeaders: MutableMap<String, String> = LinkedHashMap()
    var listener: Listener? = null

    /** Where the queue calls the listener: the main thread unless changed. */
    var callbackExecutor: Executor = UiThreadExecutor

    @Volatile var responseCode = 0
        private set
    @Volatile var responseBytes: ByteArray? = null
        private set
    val responseString: String? get() = responseBytes?.toString(Charsets.UTF_8)

    /**
     * Runs the request on the calling thread and returns the status code. A body of a status
     * below 400 goes to [destination] when set, any other body to [responseBytes].
     */
    fun perform(): Int {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = requestMethod.name
            requestHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            contentType?.let { connection.setRequestProperty("Content-Type", it) }
            bytesToUpload?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val input = if (code >= 400) connection.errorStream else connection.inputStream
            input?.use {
                if (destination != null && code < 400) {
                    destination.outputStream().use { out -> it.copyTo(out) }
                } else {
                    responseBytes = it.readBytes()
                }
            }
            responseCode = code
            return code
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        fun getUrlFromString(url: String?): URL? =
            try { url?.let { URL(it) } } catch (e: MalformedURLException) { null }
    }
}
