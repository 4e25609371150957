package fi.selbenix.maggio.library.news

import android.content.SharedPreferences

import fi.selbenix.maggio.library.UserProfile

/**
 * Updates the feeds of all tabs, then records the time, which NewsFeedsUpdatesObserver watches.
 */
class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences
) {
    // Call on the main thread; completion runs there when every feed has been updated.
    fun updateNewsFeeds(completion: () -> Unit) {
        val factory = NewsFeedProviderFactoryHolder.factory
        val providers = userProfile.tabConfigurations.orEmpty()
            .mapNotNull { it.newsFeedConfig }
            .mapNotNull { factory?.getNewsFeedProvider(it) }
        // Writing the time is what makes NewsFeedsUpdatesObserver emit.
        val finished = {
            preferences.edit().putLong(UPDATED_AT_KEY, System.currentTimeMillis()).apply()
            completion()
        }
        // Set before any update starts, because a skipped update calls its completion at once.
        // With zero providers the time is recorded straight away.
        var left = providers.size
        if (left == 0) {
            finished()
        }
        providers.forEach { provider ->
            provider.update {
                left -= 1
                if (left == 0) {
                    finished()
                }
            }
        }
    }

    companion object {
        internal const val UPDATED_AT_KEY = "news_feeds_updated_at"
    }
}
