/*
 * Deletes an edition's download by passing its id to the downloaded editions manager.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition

class EditionsDeleter(private val downloadedEditionsManager: DownloadedEditionsManager) {
    fun deleteEdition(edition: Edition) = downloadedEditionsManager.delete(edition.id)
}
