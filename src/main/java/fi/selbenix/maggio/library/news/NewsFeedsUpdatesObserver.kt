/*
 * Turns each write of NewsFeedsUpdater's timestamp preference into an emission of the feeds that
 * the tabs' providers currently hold.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.rxjava.Observable

/**
 * The feeds of all tabs, each time NewsFeedsUpdater has updated them; emits on the main thread.
 */
class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences
) {
    /**
     * Each subscriber registers its own preference listener, which is removed again when that
     * subscription is disposed.
     */
    val updatedFeeds: Observable<List<NewsFeed>> = Observable.create { emitter ->
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == NewsFeedsUpdater.UPDATED_AT_KEY) {
                emitter.onNext(currentFeeds())
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        emitter.setCancellable { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    private fun currentFeeds(): List<NewsFeed> {
        // Before the factory is configured an update emits an empty list; tabs whose provider has
        // no feed yet are left out.
        val factory = NewsFeedProviderFactoryHolder.factory ?: return emptyList()
        return userProfile.tabConfigurations.orEmpty()
            .mapNotNull { it.newsFeedConfig }
            .mapNotNull { factory.getNewsFeedProvider(it).feed }
    }
}
