/*
 * A titled group of feed list entries, articles or ads.
 */
package fi.selbenix.maggio.library.news

data class NewsItemSection(val title: String, val articles: List<NewsItem>)
