/*
 * Defines a callback that refreshes the saved-articles service when one is present.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

private object SavedArticlesUpdateAction : (Optional<SavedArticlesService>) -> Unit {
    override fun invoke(serviceOptional: Optional<SavedArticlesService>) {
        // An empty Optional returns without calling update.
        val service = serviceOptional.value ?: return
        service.update()
    }
}
