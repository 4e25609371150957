// Replacement of the outside library fi.selbenix.common: CronetFactory, whose engine opens plain java.net connections (no Cronet engine is served).
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.UserAgent
import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.util.concurrent.Executor

object CronetFactory {
    data class CacheConfig(val directory: File, val maxSizeBytes: Long)

    /** java.net has no QUIC, so [enableQuic] changes nothing here. */
    fun create(context: Context, enableQuic: Boolean, cacheConfig: CacheConfig?): CronetEngine =
        JavaNetEngine(UserAgent.getUserAgent(context), cacheConfig)

    class JavaNetEngine(private val userAgent: String?, val cacheConfig: CacheConfig?) : CronetEngine() {
        @Volatile private var isShutDown = false

        override fun getVersionString(): String = "java.net/" + System.getProperty("java.version")

        override fun shutdown() {
            isShutDown = true
        }

        override fun openConnection(url: URL): URLConnection {
            check(!isShutDown) { "Engine is shut down" }
            return url.openConnection().apply { userAgent?.let { setRequestProperty("User-Agent", it) } }
        }

        /**
         * These throw here, unlike Cronet, where they start and stop net logging, return metrics
         * deltas, a stream handler factory or a request builder.
         */
        override fun startNetLogToFile(fileName: String, logAll: Boolean) = unsupported()
        override fun stopNetLog() = unsupported()
        override fun getGlobalMetricsDeltas(): ByteArray = unsupported()
        override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory = unsupported()
        override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor): UrlRequest.Builder =
            unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("Not available in the java.net engine")
    }
}
