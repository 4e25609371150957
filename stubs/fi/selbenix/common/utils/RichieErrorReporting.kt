// Replacement of the outside library fi.selbenix.common: error reports with recent breadcrumbs, written to the log.
package fi.selbenix.common.utils

import fi.selbenix.common.Log

object RichieErrorReporting {
    private const val MAX_BREADCRUMBS = 50
    private val breadcrumbs = ArrayDeque<String>()

    @Synchronized
    fun addBreadcrumb(message: String) {
        if (breadcrumbs.size == MAX_BREADCRUMBS) breadcrumbs.removeFirst()
        breadcrumbs.addLast(message)
    }

    /** Logs [title], the [data] under [dataTitle] and the latest breadcrumbs as an error. */
    @Synchronized
    fun sendErrorReport(title: String, dataTitle: String, data: Map<String, Any?>) {
        Log.error(
            "Error report: $title\n$dataTitle: $data\nBreadcrumbs:\n" + breadcrumbs.joinToString("\n") { "  $it" },
        )
    }
}
