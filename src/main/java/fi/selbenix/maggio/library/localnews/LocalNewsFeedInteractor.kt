/*
 * Loads the local news feed. update picks the feed config and gets a provider from the factory
 * holder, then moves this listener over to the new provider and starts it. The provider's result
 * comes back through onNewsFeedUpdated, which passes it on to every listener or reports a failure.
 * Having no chosen feed and getting a null feed both end in onFailUpdatingContent.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl

/** Loads the local news: the feed of the group's first tab that the user has chosen. */
class LocalNewsFeedInteractor(private val groupConfig: TabGroupConfig) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    interface LocalNewsFeedInteractorListener {
        fun onUpdateContent(feed: NewsFeed)
        fun onFailUpdatingContent(error: Exception)
    }

    private val listeners = mutableListOf<LocalNewsFeedInteractorListener>()
    private var provider: NewsFeedProviderImpl? = null

    fun addListener(listener: LocalNewsFeedInteractorListener) {
        listeners += listener
    }

    fun update() {
        val ids = Provider.localNewsFeedIdListManager.get()?.ids.orEmpty()
        val feedConfig = Provider.userProfile.appConfig?.getTabsForGroup(groupConfig.name)
            ?.firstOrNull { it.identifier in ids }?.newsFeedConfig
        val next = feedConfig?.let { NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it) }
            ?: return fail(IllegalStateException("No local news feed chosen"))
        // Detaching from the previous provider stops its later updates from reaching these
        // listeners.
        provider?.removeListener(this)
        next.addListener(this)
        provider = next
        next.update()
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        if (newsFeed == null) return fail(IllegalStateException("Local news feed $url failed"))
        // The list is copied first, so a listener added during this loop does not disturb it.
        listeners.toList().forEach { it.onUpdateContent(newsFeed) }
    }

    private fun fail(error: Exception) = listeners.toList().forEach { it.onFailUpdatingContent(error) }
}
