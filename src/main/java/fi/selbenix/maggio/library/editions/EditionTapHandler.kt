package fi.selbenix.maggio.library.editions

import android.app.Application
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter

class EditionTapHandler(
    application: Application,
    private val downloadedEditionsProvider: DownloadedEditionsManager,
    private val editionPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
) {
    /**
     * Presents a downloaded edition and downloads one that is not, which presents it when done.
     * The reader stand-in opens an edition at its start, so [articleId] is not used.
     */
    fun handleTap(edition: Edition, articleId: Int?) {
        // A downloaded edition opens at once; any other goes to the coordinator, which ignores a
        // repeat tap while that edition downloads.
        if (downloadedEditionsProvider.isDownloaded(edition.id)) {
            editionPresenter.present(edition)
        } else {
            downloadCoordinator.download(edition)
        }
    }
}
