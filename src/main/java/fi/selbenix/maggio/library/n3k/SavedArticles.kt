package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable

/**
 * The publisher ids of the saved articles and the toggle of one; empty, and toggling nothing, when
 * saved articles are not configured.
 */
class SavedArticles(
    val articles: CurrentValueObservable<Set<String>>? = null,
    private val toggle: (String) -> Unit = {}
) {
    // False while there is no observable or it holds no value yet.
    fun isSaved(publisherId: String): Boolean = articles?.value?.contains(publisherId) == true

    fun toggle(publisherId: String) = toggle.invoke(publisherId)
}
