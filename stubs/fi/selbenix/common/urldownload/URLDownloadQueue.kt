// Replacement of the outside library fi.selbenix.common: a queue that runs URLDownloads on background threads.
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.UserAgent
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class URLDownloadFactory {
    fun downloadToMemory(url: URL): URLDownload = URLDownload(url)
}

/**
 * Runs queued downloads on its own threads (at most four at a time) and reports each outcome to
 * the download's listener through its callbackExecutor. [cacheConfig] is kept for the caller; java.net keeps
 * no disk cache.
 */
open class URLDownloadQueue(
    val name: String,
    context: Context,
    val cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue {
    private val userAgent = UserAgent.getUserAgent(context.applicationContext)
    private val threadCount = AtomicInteger()
    private val executor = Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "$name-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }

    override val urlDownloadFactory = URLDownloadFactory()

    override fun queueDownload(download: URLDownload) {
        if (userAgent != null) download.requestHeaders.putIfAbsent("User-Agent", userAgent)
        executor.execute {
            val error: Exception? = try {
                val code = download.perform()
                if (code >= 400) URLDownload.HttpStatusException(code) else null
            } catch (e: Exception) {
                e
            }
            val listener = download.listener ?: return@execute
            download.callbackExecutor.execute {
                if (error == null) listener.onDownloadCompleted(download) else listener.onDownloadFailed(download, error)
            }
        }
    }
}
