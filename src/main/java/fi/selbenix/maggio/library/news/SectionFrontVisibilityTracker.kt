package fi.selbenix.maggio.library.news

import java.util.Collections

/**
 * The feed URLs whose section front (feed list) is on screen; the list sets them as it appears and
 * disappears.
 */
class SectionFrontVisibilityTracker {
    /**
     * Contains only the URLs currently shown; a URL is either in the set or not.
     */
    private val visibleUrls = Collections.synchronizedSet(HashSet<String>())

    fun setSectionFrontVisible(url: String, visible: Boolean) {
        // Showing a URL twice and then hiding it once leaves it marked hidden.
        if (visible) visibleUrls.add(url) else visibleUrls.remove(url)
    }

    fun isSectionFrontVisible(url: String): Boolean = url in visibleUrls
}
