/*
 * Carries one fetched remote article as NewsNetworking's result.
 */
package fi.selbenix.maggio.library.news

data class NewsNetworkingArticleData(val article: NewsArticleFeedArticle)
