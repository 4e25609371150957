/*
 * Keeps the editions feed in two SQLite tables, issues and issues_ext, and creates them on
 * construction if they are absent. store replaces every row inside one transaction. Reads join the
 * two tables and turn each row into an Edition through EditionDatabaseReader, which shares this
 * class's date format. Every database call is synchronized on the provider, so the reader and the
 * date format are used by one thread at a time.
 */
package fi.selbenix.editions

import android.database.sqlite.SQLiteDatabase
import fi.selbenix.editions.internal.provider.EditionDatabaseReader
import fi.selbenix.editions.internal.provider.IssueColumn
import fi.selbenix.editions.internal.provider.IssueExtColumn
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Reads and stores the editions of the feed in the `issues` and `issues_ext` tables of [db]. */
class EditionProvider internal constructor(private val db: SQLiteDatabase) {
    /**
     * ISO 8601 with a zone offset; the XXX pattern also accepts Z, as in 2024-05-01T06:00:00Z. The
     * same instance parses dates in store and in the reader.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
    private val reader = EditionDatabaseReader(dateFormat, issuesExtTableExists = true)

    init {
        // Columns are the enum names joined by commas, with no declared types. The lowercase uuid
        // used in the queries matches UUID because SQLite column names ignore case.
        db.execSQL("CREATE TABLE IF NOT EXISTS issues (${IssueColumn.entries.joinToString()}, PRIMARY KEY (uuid))")
        db.execSQL("CREATE TABLE IF NOT EXISTS issues_ext (${IssueExtColumn.entries.joinToString()}, PRIMARY KEY (uuid))")
    }

    fun edition(id: UUID): Edition? = query("WHERE issues.uuid = ?", id.toString()).firstOrNull()

    /** All stored editions, newest first. */
    fun editions(): List<Edition> = query("").sortedByDescending { it.publicationDate }

    @Synchronized
    internal fun packageUrl(id: UUID): String? =
        db.rawQuery("SELECT package_url FROM issues WHERE uuid = ?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    @Synchronized
    private fun query(where: String, vararg args: String): List<Edition> =
        db.rawQuery("SELECT * FROM issues LEFT JOIN issues_ext ON issues.uuid = issues_ext.uuid $where", args).use { cursor ->
            val editions = mutableListOf<Edition>()
            // Rows the reader turns down by returning null are left out rather than failing the
            // query.
            while (cursor.moveToNext()) reader.readEdition(cursor)?.let { editions.add(it) }
            editions
        }

    /**
     * Replaces the stored editions with the feed's `issues`. Each issue is
     * `{"uuid", "date", "title", "product_tag", "cover": {"url", "width", "height"}, "package_url"}`
     * with the optional `"description"`, `"product_name"`, `"organization_tag"`, `"free"`,
     * `"metadata_version"`, `"package_version"` and `"featured_until"`; dates are ISO 8601
     * (`2024-05-01T06:00:00Z`).
     */
    @Synchronized
    internal fun store(issues: JSONArray) {
        db.beginTransaction()
        try {
            // Both tables are emptied first, so editions missing from the feed are dropped. Any
            // exception before setTransactionSuccessful rolls back to the old rows.
            db.delete("issues", null, null)
            db.delete("issues_ext", null, null)
            for (i in 0 until issues.length()) {
                val issue = issues.getJSONObject(i)
                // Parsing and reprinting the id rejects a malformed UUID and stores it in
                // UUID.toString's lowercase form.
                val uuid = UUID.fromString(issue.getString("uuid")).toString()
                // product_tag is required and also serves as the value when organization_tag is
                // missing.
                val productTag = issue.getString("product_tag")
                // In IssueColumn order
                val row = arrayOf<Any>(
                    uuid, checkedDate(issue.getString("date")), issue.getString("title"), issue.optString("description"),
                    issue.optString("product_name"), issue.optString("organization_tag", productTag), productTag,
                    if (issue.optBoolean("free")) 1 else 0, issue.getJSONObject("cover").toString(),
                    issue.optInt("metadata_version", 1), issue.optInt("package_version", 1), issue.getString("package_url"),
                )
                // One placeholder per value, 12 for the 12 issue columns, so the row array must
                // stay in table order.
                db.execSQL("INSERT INTO issues VALUES (${row.joinToString { "?" }})", row)
                // Only issues with featured_until get an issues_ext row; for the others, the left
                // join yields nulls in those columns.
                if (issue.has("featured_until")) {
                    db.execSQL("INSERT INTO issues_ext VALUES (?, ?)", arrayOf(uuid, checkedDate(issue.getString("featured_until"))))
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // A date the reader could not parse fails the whole update instead.
    private fun checkedDate(date: String): String = date.also { dateFormat.parse(it) }
}

suspend fun EditionProvider.editionAsync(uuid: UUID): Edition? = withContext(Dispatchers.IO) { edition(uuid) }
