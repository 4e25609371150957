package fi.selbenix.maggio.library.news.styles

/**
 * How a list cell lays out its article; NONE when the feed names no style, UNRECOGNIZED when it
 * names one that is not listed here.
 */
enum class NewsListCellLayoutStyle {
    /**
     * NONE: the feed names no style.
     */
    FEATURED,
    NONE,
    UNRECOGNIZED
}
