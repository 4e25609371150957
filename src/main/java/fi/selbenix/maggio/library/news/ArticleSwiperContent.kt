package fi.selbenix.maggio.library.news

/**
 * The articles the reader swipes through, with their headers, the content path that overrides the
 * article's own, and the tab id of each feed URL.
 */
data class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val tocViewEntries: List<TocViewEntry> = emptyList(),
    val overrideContentPath: String? = null,
    val tabIdsByFeedUrl: Map<String, String?> = emptyMap()
)
