/*
 * Acts on a registration request's result: success is only logged, while failure is logged and the
 * request is handed back to NotificationRequestHandler, to be held until the user profile updates.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload

/** Logs a registration request's outcome; a failed request waits for sendDeferredRequests. */
internal class QueueDownloadListener(private val request: NotificationRequestHandler.Request) : URLDownload.Listener {
    override fun onDownloadCompleted(download: URLDownload) {
        Log.debug("Request sent: $request")
    }

    override fun onDownloadFailed(download: URLDownload, error: Exception) {
        Log.warn("Request failed, deferring: $request ($error)")
        NotificationRequestHandler.deferRequestUntilUserProfileUpdate(request)
    }
}
