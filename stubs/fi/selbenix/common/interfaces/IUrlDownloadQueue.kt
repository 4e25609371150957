// Replacement of the outside library fi.selbenix.common: the download queue interfaces.
package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadFactory

interface IUrlDownloadQueue {
    val urlDownloadFactory: URLDownloadFactory

    /** Starts the download in the background; its listener hears the outcome on the main thread. */
    fun queueDownload(download: URLDownload)
}

/** The app's general networking. */
interface AppdataNetworking : IUrlDownloadQueue
