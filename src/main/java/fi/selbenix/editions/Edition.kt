package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/**
 * An edition (issue) of the editions feed. [collection] is the full product tag, for example
 * "org/paper".
 */
data class Edition(
    val id: UUID,
    val cover: IntSize,
    val title: String,
    val description: String,
    val publicationDate: Date,
    val featuredUntil: Date?,
    val isFree: Boolean,
    val collection: String,
    val collectionTitle: String,
    val coverImageDownloadUrl: String,
    val metadataVersion: Int,
    val packageVersion: Int,
) {
    /**
     * Another name for collection, the full tag such as "org/paper".
     */
    val productTag: String get() = collection
}
