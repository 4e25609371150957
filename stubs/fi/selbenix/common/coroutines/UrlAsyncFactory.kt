// Replacement of the outside library fi.selbenix.common: suspending HTTP requests through a download queue.
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class UrlAsyncFactory(private val queue: IUrlDownloadQueue) {
    data class Response(val statusCode: Int, val body: String)

    /** Returns the response of any HTTP status; throws IOException when no response came. */
    suspend fun request(
        url: URL,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): Response = suspendCancellableCoroutine { continuation ->
        queue.request(url, method, headers, body, Executor(Runnable::run)) { result ->
            result.fold({ continuation.resume(it) }, { continuation.resumeWithException(it) })
        }
    }
}

/** Queues a request and reports its response, or the IOException when none came, through [callbackExecutor]. */
internal fun IUrlDownloadQueue.request(
    url: URL,
    method: String,
    headers: Map<String, String>,
    body: ByteArray?,
    callbackExecutor: Executor,
    callback: (Result<UrlAsyncFactory.Response>) -> Unit,
) {
    val download = urlDownloadFactory.downloadToMemory(url)
    download.requestMethod = URLDownload.RequestMethod.valueOf(method.uppercase())
    download.requestHeaders.putAll(headers)
    download.bytesToUpload = body
    download.callbackExecutor = callbackExecutor
    download.listener = object : URLDownload.Listener {
        override fun onDownloadCompleted(download: URLDownload) = callback(Result.success(download.response()))

        override fun onDownloadFailed(download: URLDownload, error: Exception) = callback(
            if (error is URLDownload.HttpStatusException) Result.success(download.response())
            else Result.failure(error as? IOException ?: IOException(error)),
        )
    }
    queueDownload(download)
}

private fun URLDownload.response() = UrlAsyncFactory.Response(responseCode, responseString ?: "")
