/*
 * Names the two article types, NORMAL and FEATURE.
 */
package fi.selbenix.maggio.library.news.model

enum class NewsArticleType {
    NORMAL,
    FEATURE
}
