package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/** One tab of the app config. */
class TabConfiguration(
    val identifier: String,
    val name: String?,
    val clientId: String?,
    val newsFeedConfig: NewsFeedClientConfiguration?,
    // Set on tabs that show editions.
    val mainProductTags: List<String>?,
    // A JSON object in a string, added to the analytics data of the tab's articles.
    val analyticsData: String?,
    // "bookmarks" or "settings" for a tab that shows neither a feed nor editions.
    val type: String?,
) {
    /**
     * Null when the tab has no feed config, or the feed config has no merge config.
     */
    val mergeConfig get() = newsFeedConfig?.mergeConfig
}
