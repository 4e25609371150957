package fi.selbenix.maggio.library.bookmarks

import java.util.UUID

/** A bookmarked place in an edition. */
data class Bookmark(
    val editionId: UUID,
    val articleId: Int?,
    val description: String,
    val thumbnailUrl: String?,
)
