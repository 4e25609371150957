/*
 * Binds one news article so that a NewsNetworking instance can be turned into that article's data
 * request; the paywall loader uses it as its flatMap step.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData
import fi.selbenix.rxjava.SingleSource

internal class MaggioStandaloneAppPaywallArticleFetcher(
  private val article: NewsArticle,
) : Function1<NewsNetworking, SingleSource<out NewsNetworkingArticleData>> {
  override fun invoke(networking: NewsNetworking): SingleSource<out NewsNetworkingArticleData> = networking.articleFeedArticle(article)
}
