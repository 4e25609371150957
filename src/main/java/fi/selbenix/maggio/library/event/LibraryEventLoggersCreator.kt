/*
 * Builds the event loggers. A log logger is always made. An HTTP logger is added only when the
 * config gives an analytics URL; it turns each event into a JSON body and queues one POST per
 * event on the download queue. Activities get a creator that always returns an empty list.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.io.model.HttpAnalyticsConfiguration
import org.json.JSONObject
import java.net.URL

@Suppress("UNUSED_PARAMETER")
object LibraryEventLoggersCreator {
    /**
     * Events go to the log and, when the config has an HTTP analytics endpoint, are posted there as
     * JSON; with consent management, only once some consent is given.
     */
    fun createLoggers(
        context: Context,
        appSetInfo: AppSetInfo,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        queue: URLDownloadQueue,
        userAgent: String,
        tokenGateway: () -> TokenGateway?,
        privacyPolicyConsent: () -> PrivacyPolicyConsentInterface?,
    ): List<LibraryEventLogger> {
        val logLogger = object : LibraryEventLogger {
            override fun logEvent(event: Event) = Log.info("Analytics: ${event.name} ${event.attributes}")
        }
        // Without an HTTP analytics config only the log logger is returned; a URL string that is
        // not a valid URL makes the URL constructor throw out of createLoggers.
        val url = URL(httpAnalyticsConfiguration?.url ?: return listOf(logLogger))
        val httpLogger = object : LibraryEventLogger {
            override fun logEvent(event: Event) {
                // The consent lambda is called for every event, so consent changes apply at once.
                // Posting is skipped only when a consent interface exists and its accepted keys
                // are empty; a null interface or null keys make the test false, so the event is
                // posted.
                if (privacyPolicyConsent()?.acceptedKeys?.isEmpty() == true) return
                // For example {"name": "Session Start", "attributes": {"SessionId": …},
                // "appSetId": …, "userAgent": …, "timestamp": <epoch millis>}.
                val body = JSONObject().put("name", event.name).put("attributes", JSONObject(event.attributes))
                    .put("appSetId", appSetInfo.identifier).put("userAgent", userAgent).put("timestamp", System.currentTimeMillis())
                // Each event gets its own in-memory download, and the queue sends it later, not on
                // this call.
                val download = queue.urlDownloadFactory.downloadToMemory(url)
                download.requestMethod = URLDownload.RequestMethod.POST
                download.contentType = "application/json"
                download.bytesToUpload = body.toString().toByteArray()
                queue.queueDownload(download)
            }
        }
        return listOf(logLogger, httpLogger)
    }

    // Activity-bound loggers come from external analytics SDKs, which this build leaves out
    // (BuildConfig.IS_FIREBASE_ANALYTICS_ENABLED is false), so activities get none.
    fun createActivityLoggersCreator(
        context: Context,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        privacyPolicyConsent: () -> PrivacyPolicyConsentInterface?,
    ) = ActivityLoggersCreator { emptyList() }
}
