package fi.selbenix.editions.internal.provider

/** Columns of the `issues` table in table order, so [index] is the column's index in `SELECT *`. */
internal enum class IssueColumn {
    /**
     * The order must match the row array in EditionProvider.store.
     */
    UUID,
    PUBLISHED_AT,
    NAME,
    ISSUE_DESCRIPTION,
    PRODUCT_NAME,
    ORGANIZATION_TAG,
    PRODUCT_TAG,
    IS_AVAILABLE_FREE,
    MASTER_COVER_JSON,
    METADATA_VERSION,
    PACKAGE_VERSION,
    PACKAGE_URL;

    val index: Int get() = ordinal
}
