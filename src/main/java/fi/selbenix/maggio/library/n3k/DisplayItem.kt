package fi.selbenix.maggio.library.n3k

/**
 * A drawn element of a feed cell; Styling groups its children.
 */
sealed class DisplayItem {
    data class Image(val url: String) : DisplayItem()
    /**
     * Children may be Styling themselves, so items nest to any depth.
     */
    data class Styling(val children: List<DisplayItem>) : DisplayItem()
    data class Text(val text: String) : DisplayItem()
    object Rectangle : DisplayItem()
    object Spacer : DisplayItem()
}
