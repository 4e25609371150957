package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/**
 * Reads [Edition] objects from a [Cursor].
 * @property dateFormat Date format that is used to read [Date] objects from the database.
 * @property issuesExtTableExists Indicates if the ext table is present in the current
 * implementation. [readEdition] uses it as an indicator for the [Edition.featuredUntil] field
 * to determine if it should read the [IssueExtColumn.FEATURED_UNTIL] column.
 */
internal data class EditionDatabaseReader(
    val dateFormat: SimpleDateFormat,
    val issuesExtTableExists: Boolean,
) {

    /**
     * Read the current row as an [Edition]. Throws if any of the non-null database cells are
     * actually `null`.
     *
     * @param cursor Must be [Cursor.moveToPosition]ed already. This function does not iterate or
     *   check for end-of-set.
     * @return Read edition or `null` if the publication date could not be read.
     */
    fun readEdition(cursor: Cursor): Edition? {
        val editionId = UUID.fromString(cursor.getString(IssueColumn.UUID.index))
        // A null from parse means the row is skipped; a malformed date string throws instead of
        // returning null.
        val publication = dateFormat.parse(cursor.getString(IssueColumn.PUBLISHED_AT.index)) ?: return null
        val title = cursor.getString(IssueColumn.NAME.index)
        val description = cursor.getString(IssueColumn.ISSUE_DESCRIPTION.index)
        val collection = cursor.getString(IssueColumn.PRODUCT_NAME.index)
        val organizationTag = cursor.getString(IssueColumn.ORGANIZATION_TAG.index)
        val productTag = cursor.getString(IssueColumn.PRODUCT_TAG.index)
        // The flag may be stored as an integer or as text, so both forms are accepted; "TRUE" or 1
        // count as free, while a text value makes getInt yield 0 and falls through to the string
        // check.
        val free = cursor.getInt(IssueColumn.IS_AVAILABLE_FREE.index) > 0 || "true" == cursor.getString(IssueColumn.IS_AVAILABLE_FREE.index)
                .lowercase(Locale.ROOT)
        val coverImageProperties = cursor.getString(IssueColumn.MASTER_COVER_JSON.index)
        val featuredUntil = if (issuesExtTableExists) {
            // Ext table columns follow the issue columns in the joined row
            val featuredUntilIndex = IssueColumn.entries.size + IssueExtColumn.FEATURED_UNTIL.index
            (if (cursor.isNull(featuredUntilIndex)) null else cursor.getString(featuredUntilIndex))
                ?.let { dateFormat.parse(it) }
        } else null
        val metadataVersion = cursor.getInt(IssueColumn.METADATA_VERSION.index)
        val packageVersion = cursor.getInt(IssueColumn.PACKAGE_VERSION.index)

        // The cover column must hold a JSON object with integer "width" and "height" and a string
        // "url"; a missing key throws JSONException.
        val coverImageJson = JSONObject(coverImageProperties)
        val coverImageSize = IntSize(width = coverImageJson.getInt("width"), height = coverImageJson.getInt("height"))
        val coverImageDownloadUrl = coverImageJson.getString("url")
        // Equal tags collapse to one, so "news"/"news" gives "news", while "org"/"paper" gives
        // "org/paper".
        val fullProductTag = if (productTag == organizationTag) productTag else "$organizationTag/$productTag"
        return Edition(
            id = editionId,
            cover = coverImageSize,
            title = title,
            description = description,
            publicationDate = publication,
            featuredUntil = featuredUntil,
            isFree = free,
            collection = fullProductTag,
            collectionTitle = collection,
            coverImageDownloadUrl = coverImageDownloadUrl,
            metadataVersion = metadataVersion,
            packageVersion = packageVersion,
        )
    }
}
