// Replacement of the outside library fi.selbenix.common: file downloads that appear at their target only when complete.
package fi.selbenix.common.richiefetch

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Relative targets are taken under [rootDir]; partial files stay in [tempDir]. */
class Fetch(private val rootDir: File, private val tempDir: File, private val networking: IUrlDownloadQueue) {
    /** Writes the response body to [target]; a status of 400 or more, or an I/O failure, throws IOException. */
    suspend fun download(url: URL, target: File) {
        val destination = if (target.isAbsolute) target else File(rootDir, target.path)
        tempDir.mkdirs()
        val temp = File.createTempFile("fetch", ".part", tempDir)
        try {
            suspendCancellableCoroutine { continuation ->
                val download = URLDownload(url, temp)
                download.callbackExecutor = Executor(Runnable::run)
                download.listener = object : URLDownload.Listener {
                    override fun onDownloadCompleted(download: URLDownload) = continuation.resume(Unit)
                    override fun onDownloadFailed(download: URLDownload, error: Exception) =
                        continuation.resumeWithException(error as? IOException ?: IOException(error))
                }
                networking.queueDownload(download)
            }
            destination.parentFile?.mkdirs()
            if (!temp.renameTo(destination)) {
                temp.copyTo(destination, overwrite = true)
            }
        } finally {
            temp.delete()
        }
    }
}
