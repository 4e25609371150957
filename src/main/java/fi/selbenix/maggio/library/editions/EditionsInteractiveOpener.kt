/*
 * Opens an edition by UUID from an interactive entry point, suspending through each step. It reads
 * the standalone editions component from Provider and resolves the edition, refreshing config and
 * feed if needed. It then waits until the library screen has shown the product and passes the tap
 * on with the optional article id. A missing provider or edition ends the call silently.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.Provider
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class EditionsInteractiveOpener {
    // When the edition is not known yet, refresh the app config and the feed and look it up again.
    private suspend fun getEditionForUuidUpdatingIfNeeded(uuid: UUID, standalone: EditionsStandalone): Edition? =
        standalone.editions.getEditionProvider()?.editionAsync(uuid)
            ?: Provider.appConfigUpdater.single.valueResult().getOrNull()?.updateAppConfigAndAssetPack().let {
                standalone.suspendUpdateFeed()
                standalone.editions.getEditionProvider()?.editionAsync(uuid)
            }

    private suspend fun showEdition(edition: Edition) {
        val libraryViewController = Provider.libraryViewController.single.valueResult().getOrNull() ?: return
        // The coroutine resumes only when showProduct calls its completion callback, so the caller
        // waits until the product is on screen.
        suspendCoroutine<Unit> { continuation ->
            libraryViewController.showProduct(edition.productTag, edition.id) { continuation.resume(Unit) }
        }
    }

    suspend fun openEditionById(uuid: UUID, articleId: Int? = null) {
        val standalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return
        val editionTapHandler = standalone.editionTapHandler
        val edition = getEditionForUuidUpdatingIfNeeded(uuid, standalone) ?: return
        showEdition(edition)
        // Runs after showEdition returns, so the tap is handled on the product that is already
        // shown.
        editionTapHandler.handleTap(edition, articleId)
    }
}
