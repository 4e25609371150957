/*
 * Installs a Picasso singleton whose downloader fetches each request over a Cronet engine's
 * HttpURLConnection. It reads the whole body into memory, then builds an OkHttp response from the
 * status, message and content type.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.chromium.net.CronetEngine
import java.net.HttpURLConnection

/** Makes Picasso's shared instance load images through the news Cronet engine. */
object PicassoHolder {
    private var configured = false

    /**
     * Synchronized, and guarded by the flag, because Picasso accepts a singleton only once; later
     * or concurrent calls return instead of throwing.
     */
    @Synchronized
    fun configure(context: Context, cronetEngine: CronetEngine) {
        if (configured) return
        Picasso.setSingletonInstance(Picasso.Builder(context).downloader(CronetDownloader(cronetEngine)).build())
        configured = true
    }

    private class CronetDownloader(private val engine: CronetEngine) : Downloader {
        override fun load(request: Request): Response {
            val connection = engine.openConnection(request.url().url()) as HttpURLConnection
            try {
                val bytes = connection.inputStream.use { it.readBytes() }
                return Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(connection.responseCode)
                    .message(connection.responseMessage ?: "")
                    .body(ResponseBody.create(connection.contentType?.let { MediaType.parse(it) }, bytes))
                    .build()
            } finally {
                // Disconnects whether the read succeeded or threw.
                connection.disconnect()
            }
        }

        /**
         * Shutdown leaves the engine running.
         */
        override fun shutdown() = Unit
    }
}
