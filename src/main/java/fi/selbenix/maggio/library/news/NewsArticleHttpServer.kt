/*
 * Serves local files over HTTP on the loopback interface so web views can load an asset pack's
 * files and the MRAID script. start binds the socket and hands an accept loop to acceptExecutor.
 * Each accepted client goes to requestExecutor, where serve reads the request line, resolves the
 * path to a file and writes a single response with Connection: close. stop closes the socket,
 * which makes the blocked accept throw and ends the loop, then shuts the accept executor down.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.net.URLDecoder
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** HTTP server on 127.0.0.1 for web views: the asset pack's files, and the MRAID file at /mraid.js. */
class NewsArticleHttpServer(
    private val assetPackDirFileProvider: () -> File?,
    private val mraidFileProvider: () -> File?,
    private val acceptExecutor: ScheduledExecutorService,
    private val requestExecutor: Executor,
    private val port: Int = 0,
) {
    private var serverSocket: ServerSocket? = null

    /**
     * Port 0 asks the system for a free port, so the real port is known only after start; before
     * start or after stop this returns the configured port.
     */
    val listeningPort: Int get() = serverSocket?.localPort ?: port

    fun start() {
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        serverSocket = socket
        acceptExecutor.execute {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                requestExecutor.execute { serve(client) }
            }
        }
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
        acceptExecutor.shutdown()
    }

    private fun serve(client: Socket) = try {
        client.use {
            val reader = client.getInputStream().bufferedReader()
            // Takes the request target, the second word of a line such as "GET /a.html HTTP/1.1".
            // A missing or short line gives an empty path, which resolves to the asset dir itself
            // and so to a 404.
            val target = reader.readLine()?.split(" ")?.getOrNull(1).orEmpty()
            // Reading the headers keeps the client from being reset before the response.
            while (reader.readLine()?.isNotEmpty() == true) Unit
            val path = URLDecoder.decode(target.substringBefore('?'), "UTF-8")
            val file = (if (path == "/mraid.js") mraidFileProvider() else fileInAssetPack(path))
                ?.takeIf { it.isFile }
            val type = file?.let { URLConnection.guessContentTypeFromName(it.name) } ?: "application/octet-stream"
            val status = if (file == null) "404 Not Found" else "200 OK"
            val out = client.getOutputStream()
            val length = file?.length() ?: 0
            out.write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: $length\r\nConnection: close\r\n\r\n".toByteArray())
            file?.inputStream()?.use { it.copyTo(out) }
            out.flush()
        }
    } catch (e: IOException) {
        Log.warn("News article HTTP server request failed: $e")
    }

    /** Null for paths outside the asset pack dir. */
    private fun fileInAssetPack(path: String): File? {
        val dir = assetPackDirFileProvider()?.canonicalFile ?: return null
        // Canonicalising resolves ".." and links, so "/../x" lands outside dir and fails the
        // prefix check. The separator suffix also rejects a sibling such as dir + "2", and the dir
        // itself.
        return File(dir, path).canonicalFile.takeIf { it.path.startsWith(dir.path + File.separator) }
    }
}
