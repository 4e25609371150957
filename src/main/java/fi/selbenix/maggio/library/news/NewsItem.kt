package fi.selbenix.maggio.library.news

/**
 * An entry of a feed list.
 */
interface NewsItem {
    /**
     * Tells articles and ads apart in a feed list.
     */
    val itemType: NewsItemType

    enum class NewsItemType {
        ARTICLE,
        AD
    }
}
