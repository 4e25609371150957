/*
 * Identifies an article by publisher id and optional content hash.
 */
package fi.selbenix.maggio.library.news

data class NewsArticleIdentification(val publisherId: String, val contentHash: String?)
