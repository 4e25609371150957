/*
 * Sends push-token register and deregister requests as JSON POST bodies through a shared download
 * queue, using the URL from the push notification configuration. If no configuration is available
 * yet, the request is parked in an in-memory list instead of being sent. sendDeferredRequests
 * retries every parked request in order, and any that still have no URL are parked again.
 * configure must run before any request reaches queueDownload, because downloadQueue is lateinit
 * and is read there.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider
import java.net.URL
import org.json.JSONObject

object NotificationRequestHandler {
    data class Request(
        val requestType: RequestType,
        val body: JSONObject,
    )

    private lateinit var downloadQueue: IUrlDownloadQueue

    /**
     * Parked requests live only in memory and are retried in the order they were added.
     */
    private val deferredRequests = ArrayList<Request>()
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider = Provider.pushNotificationConfigProvider

    internal fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")

        deferredRequests.add(request)
    }

    private fun getRequestUrl(requestType: RequestType): URL? {
        // A missing configuration yields a null URL, which makes sendRequest defer the request
        // rather than drop it.
        val pushNotificationConfig = pushNotificationConfigProvider.getPushNotificationConfig() ?: return null
        return when (requestType) {
            RequestType.REGISTER -> pushNotificationConfig.registrationUrl
            RequestType.DEREGISTER -> pushNotificationConfig.registrationUrl
        }
    }

    private fun queueDownload(
        request: Request,
        url: URL,
    ) {
        Log.debug("Queueing request: $request")

        // The download is built and queued on the main looper, so the caller only posts the work;
        // the body is sent as the UTF-8 bytes of the JSON text.
        Handler(Looper.getMainLooper()).post {
            val urlDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            urlDownload.requestMethod = URLDownload.RequestMethod.POST
            urlDownload.contentType = "application/json"
            urlDownload.bytesToUpload = request.body.toString().toByteArray()

            // The listener is given the whole request, so the result can be matched to its type
            // and body.
            urlDownload.listener = QueueDownloadListener(request)

            downloadQueue.queueDownload(urlDownload)
        }
    }

    private fun sendRequest(request: Request) {
        val url = getRequestUrl(request.requestType)

        if (url != null) {
            queueDownload(request, url)
        } else {
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    fun configure(downloadQueue: IUrlDownloadQueue) {
        NotificationRequestHandler.downloadQueue = downloadQueue
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")

        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")

        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")

        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Requests that still can't be sent are deferred again by sendRequest
            val requests = ArrayList(deferredRequests)
            // Clearing before the loop lets sendRequest append to deferredRequests without
            // touching the copy being iterated; with three parked requests and still no
            // configuration, the list ends up holding the same three again.
            deferredRequests.clear()
            for (request in requests) {
                sendRequest(request)
            }
        }
    }
}
