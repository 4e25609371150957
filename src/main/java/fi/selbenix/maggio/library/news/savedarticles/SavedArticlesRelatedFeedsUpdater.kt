/*
 * Refreshes the news feeds of selected tabs whenever the saved-article set changes. The
 * constructor subscribes to the given observable and keeps the subscription in disposeBag, and
 * each debounced emission runs one updateFeeds pass.
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

internal class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    savedArticlesObserver: Observable<Set<String>>
) {
    private val disposeBag = CompositeDisposable()

    init {
        // Three emissions 100 ms apart produce one updateFeeds call, 500 ms after the last one.
        val eventsObservable = savedArticlesObserver.debounce(500, TimeUnit.MILLISECONDS)

        subscribeBy(
            eventsObservable,
            onNext = {
                updateFeeds()
            }
        ).disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        // Keeps only tabs whose identifier is in tabIds, which by default is just "saved". A null
        // configuration list means nothing is updated.
        val relatedTabConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups?.filter {
            tabIds.contains(it.identifier)
        } ?: emptyList()

        relatedTabConfigurations.forEach { tabConfig ->
            val feedConfig = tabConfig.newsFeedConfig ?: return@forEach
            // A tab with no feed config, or a missing factory, skips only that tab and does not
            // stop the loop.
            val feedProviderFactory = NewsFeedProviderFactoryHolder.factory ?: return@forEach
            val feedProvider = feedProviderFactory.getNewsFeedProvider(feedConfig)
            feedProvider?.update()
        }
    }
}
