package fi.selbenix.maggio.library.news

/**
 * One feed: its latest version, updates on request, and listeners told of each update. Used on the
 * main thread.
 */
class NewsFeedProviderImpl(
    activeFeedUrl: String,
    private val skipHiddenRefresh: Boolean,
    private val skipBackgroundRefresh: Boolean,
    private val appWentToBackground: () -> Boolean,
    // SectionFrontVisibilityCheck: answers whether the feed's section front is visible.
    sectionFrontWasNotSeen: () -> Boolean,
    private val newsFeedDownloaderListenerFactory: ((NewsFeed?) -> Unit) -> NewsFeedDownloader
) {
    interface NewsFeedUpdateListener {
        fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?)
    }

    private val sectionFrontVisible = sectionFrontWasNotSeen
    private val listeners = mutableListOf<NewsFeedUpdateListener>()

    val url: String = activeFeedUrl

    var feed: NewsFeed? = null
        private set

    // A listener added after an update hears the current feed at once.
    fun addListener(listener: NewsFeedUpdateListener) {
        listeners += listener
        feed?.let { listener.onNewsFeedUpdated(url, it) }
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        listeners -= listener
    }

    /**
     * A failed update keeps the last feed. Completion runs when the update has ended or was skipped.
     */
    fun update(completion: (() -> Unit)? = null) {
        // A skipped update still runs completion, so callers that count completions still finish.
        if ((skipBackgroundRefresh && appWentToBackground()) || (skipHiddenRefresh && !sectionFrontVisible())) {
            completion?.invoke()
            return
        }
        newsFeedDownloaderListenerFactory { newFeed ->
            if (newFeed != null) {
                // Null means both the download and the cache failed. The last feed stays, and
                // listeners still hear it.
                feed = newFeed
            }
            // Iterates over a copy, so a listener may add or remove listeners while it is being
            // told.
            listeners.toList().forEach { it.onNewsFeedUpdated(url, feed) }
            completion?.invoke()
        }.start()
    }
}
