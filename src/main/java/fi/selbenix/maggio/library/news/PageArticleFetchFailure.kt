/*
 * Page article fetch error callback: logs a warning naming the article and error.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

internal class PageArticleFetchFailure(
    private val article: NewsArticle
) : (Throwable) -> Unit {
    override fun invoke(input: Throwable) {
        Log.warn("Failed to fetch article for $article: $input")
    }
}
