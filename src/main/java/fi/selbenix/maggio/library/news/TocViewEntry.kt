package fi.selbenix.maggio.library.news

/**
 * A table-of-contents header of the article swiper: level 0 for a feed, 1 for a section; index is
 * the swiper cell it points to.
 */
data class TocViewEntry(val title: String, val level: Int, val index: Int)
