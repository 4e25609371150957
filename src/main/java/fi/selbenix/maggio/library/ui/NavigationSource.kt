package fi.selbenix.maggio.library.ui

/** Where an article or section was opened from; analytics logs toString() lower-cased. */
sealed class NavigationSource {
    object UniversalLink : NavigationSource()
    /** From a feed's list; [name] is the section. */
    class Section(val name: String) : NavigationSource()
    /** From another article (a paywall page), titled [title]. */
    class Article(val title: String?) : NavigationSource()

    /**
     * For example, Section("Sports") gives "Section". The name and title are not included.
     */
    override fun toString(): String = javaClass.simpleName
}
