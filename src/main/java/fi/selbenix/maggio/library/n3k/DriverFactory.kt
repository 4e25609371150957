package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.NormalClock
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter

/**
 * What the feed list draws its cells with: date texts, the current time, text measures and the
 * saved state of articles.
 */
internal class DriverFactory(
    val dateFormatter: NewsArticleDateFormatter,
    val clock: NormalClock,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles
)
