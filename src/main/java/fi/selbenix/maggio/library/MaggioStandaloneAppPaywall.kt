/*
 * Loads the feed version of a paywalled news article. It waits for the news networking instance,
 * asks it for the article's data, then converts that data into a NewsNetworking feed article.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.ArticleFromNetworkingData
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.rxjava.Single

private object MaggioStandaloneAppPaywall : Function1<NewsArticle, Single<@kotlin.jvm.JvmSuppressWildcards NewsArticleFeedArticle>> {
  override fun invoke(article: NewsArticle): Single<@kotlin.jvm.JvmSuppressWildcards NewsArticleFeedArticle> =
    Provider.newsNetworking.single
      .flatMap(MaggioStandaloneAppRxFunction(MaggioStandaloneAppPaywallArticleFetcher(article)))
      .map(MaggioStandaloneAppRxFunction(ArticleFromNetworkingData))
}
