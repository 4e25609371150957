/*
 * Keeps edition packages as files in a folder that the directory lambda resolves on every call,
 * and names each file by the edition's UUID. download resolves that folder, the package URL and
 * the token. It streams the response into an id.part file and renames the file to its final name
 * only after success, so listing and isDownloaded see only completed downloads. Download failures
 * surface as DownloadInfoException cases.
 */
package fi.selbenix.editions

import fi.selbenix.common.shared.TokenProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Downloads edition packages into [directory] as files named by edition id, and lists and deletes them. */
class DownloadedEditionsManager internal constructor(
    private val directory: () -> File?,
    private val tokenProvider: TokenProvider,
    private val packageUrl: (UUID) -> String?,
) {
    class DownloadedEdition(val id: UUID)

    /**
     * Names that do not parse as a UUID, such as a leftover .part file, are skipped, and a missing
     * folder gives an empty list.
     */
    fun downloadedEditions(): List<DownloadedEdition> =
        directory()?.list()?.mapNotNull { runCatching { DownloadedEdition(UUID.fromString(it)) }.getOrNull() }.orEmpty()

    fun isDownloaded(id: UUID): Boolean = directory()?.let { File(it, id.toString()).isFile } == true

    fun delete(id: UUID) {
        directory()?.let { File(it, id.toString()).delete() }
    }

    /** GETs the edition's package URL with the token as Bearer; 401 and 403 tell the entitlement errors. */
    suspend fun download(edition: Edition): Unit = withContext(Dispatchers.IO) {
        val dir = directory() ?: throw DownloadInfoException.Unknown
        val url = packageUrl(edition.id) ?: throw DownloadInfoException.Unknown
        val token = tokenProvider.token()
        val part = File(dir, "${edition.id}.part")
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            try {
                // A 401 without a token means the user is not signed in; with a token, it means
                // the token was refused.
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> Unit
                    HttpURLConnection.HTTP_UNAUTHORIZED ->
                        throw if (token == null) DownloadInfoException.NoToken else DownloadInfoException.InvalidEntitlements
                    HttpURLConnection.HTTP_FORBIDDEN -> throw DownloadInfoException.NoEntitlements
                    else -> throw DownloadInfoException.Unknown
                }
                dir.mkdirs()
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // An IOException from connecting, reading the status or copying becomes Network. The
            // status errors thrown above are not IOExceptions, so they pass through unchanged.
            throw DownloadInfoException.Network
        }
        // A download cancelled meanwhile is not kept.
        ensureActive()
        if (!part.renameTo(File(dir, edition.id.toString()))) throw DownloadInfoException.Unknown
    }
}
