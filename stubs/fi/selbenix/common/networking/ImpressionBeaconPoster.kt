// Replacement of the outside library fi.selbenix.common: requests the impression beacon URLs of articles that became visible.
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.news.NewsArticle

class ImpressionBeaconPoster private constructor(private val queue: IUrlDownloadQueue) {
    /** Requests every beacon URL of the given (newly visible) articles once. */
    fun impressionBeaconSubscriber(articles: Collection<NewsArticle>) {
        for (beaconUrl in articles.flatMap { it.impressionBeacons.orEmpty() }) {
            val download = queue.urlDownloadFactory.downloadToMemory(beaconUrl)
            download.listener = object : URLDownload.Listener {
                override fun onDownloadCompleted(download: URLDownload) = Unit
                override fun onDownloadFailed(download: URLDownload, error: Exception) =
                    Log.warn("Impression beacon failed: ${download.url}: $error")
            }
            queue.queueDownload(download)
        }
    }

    companion object {
        fun makeURLDownloading(queue: IUrlDownloadQueue) = ImpressionBeaconPoster(queue)
    }
}
