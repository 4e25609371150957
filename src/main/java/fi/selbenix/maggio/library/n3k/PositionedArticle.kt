package fi.selbenix.maggio.library.n3k

/**
 * An article's cell as placed in the feed.
 */
class PositionedArticle(val positionedItem: PositionedItem) {
    class PositionedItem(val displayItem: DisplayItem)
}
