/*
 * Builds the display date text for a news article by formatting both its published and updated
 * dates, and joining them in a localized template only when they differ. Otherwise it returns the
 * published text alone, which may be null.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

internal class NewsArticleDateFormatter(
    val dateFormatter: DateFormatter,
) : NewsArticleDateFormatting {
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    override fun formatDate(article: NewsArticle): String? {
        val publishedDate = dateFormatter.getFormattedDate(article.date)
        val updatedDate = dateFormatter.getFormattedDate(article.updatedDate)

        // Formatted strings are compared, so an update that formats to the same text as the
        // publish date shows only one date.
        return if (publishedDate != null && updatedDate != null && publishedDate != updatedDate) {
            localeContext.getString(
                R.string.ui_article_news_updated_data_placeholder,
                publishedDate,
                updatedDate,
            )
        } else {
            publishedDate
        }
    }
}
