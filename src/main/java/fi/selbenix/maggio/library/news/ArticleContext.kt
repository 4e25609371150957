package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * The article a sign-in or register view was opened from.
 */
data class ArticleContext(
    val articleIdentification: NewsArticleIdentification,
    val navigationSource: NavigationSource
)
