package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl

/** Turns a feed provider's updates into view models; a visible list is refreshing until the next. */
class ViewModelUpdater(
    private val provider: NewsFeedProviderImpl,
    private val listener: Listener,
    isVisible: Boolean,
) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    /**
     * Registers first, so an update cannot fall between the first model and the listener.
     */
    init {
        provider.addListener(this)
        // The first model has the current feed and is refreshing only while the list is visible.
        listener.onViewModelUpdate(ViewModel(provider.feed, isVisible))
    }

    /**
     * A null feed keeps the provider's current feed. Every update ends refreshing.
     */
    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        listener.onViewModelUpdate(ViewModel(newsFeed ?: provider.feed, false))
    }

    /**
     * Must be called, or the provider keeps holding this updater.
     */
    fun onDestroy() = provider.removeListener(this)
}

/** What a news list shows: its feed (null before the first) and whether a refresh runs. */
data class ViewModel(val feed: NewsFeed?, val isRefreshing: Boolean) {
    companion object {
        fun newRefreshingViewModel(feed: NewsFeed?): ViewModel = ViewModel(feed, true)
    }
}
