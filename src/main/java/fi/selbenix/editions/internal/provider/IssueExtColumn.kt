package fi.selbenix.editions.internal.provider

/** Columns of the `issues_ext` table in table order; [index] counts from the table's first column. */
internal enum class IssueExtColumn {
    UUID,
    /**
     * In the join's SELECT * this column comes after the 12 issues columns.
     */
    FEATURED_UNTIL;

    val index: Int get() = ordinal
}
