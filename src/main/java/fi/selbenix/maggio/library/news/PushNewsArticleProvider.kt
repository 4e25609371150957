package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/** Finds an article by publisher id in the tabs' feeds as they are now, with its tab's feed config. */
class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {
    /**
     * Calls completion exactly once, synchronously. Tabs are checked in order and the first feed
     * holding the id wins. Tabs without a feed config or a loaded feed are skipped.
     */
    fun findArticleForPublisherItemId(id: String, completion: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
        for (tab in tabConfigurations) {
            val feedConfig = tab.newsFeedConfig ?: continue
            val feed = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfig)?.feed ?: continue
            val article = feed.articles.firstOrNull { it.publisherId == id } ?: continue
            return completion(article, feedConfig)
        }
        completion(null, null)
    }
}
