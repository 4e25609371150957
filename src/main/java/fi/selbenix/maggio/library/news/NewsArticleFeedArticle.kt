package fi.selbenix.maggio.library.news

/**
 * An article as the remote articles service gives it, kept as its JSON values.
 */
class NewsArticleFeedArticle(val rawValues: Map<String, Any>?) {
    val title: String?
        get() = rawValues?.get("title") as? String

    val shareLinkUrl: String?
        get() = rawValues?.get("share_link_url") as? String

    /**
     * Every raw value, or an empty map when there are none.
     */
    val analyticsData: Map<String, Any>
        get() = rawValues.orEmpty()
}
