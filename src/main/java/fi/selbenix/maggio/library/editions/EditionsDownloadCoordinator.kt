/*
 * Runs each edition download in a main-scope coroutine and presents the edition when the download
 * ends; failures go to errorFlow. activeDownloads holds one entry per running edition id. That
 * entry turns a repeated download call for the same edition into a no-op and exposes a cancel
 * callback.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** Downloads editions one at a time per edition, presents them when done and reports failures on [errorFlow]. */
class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager,
) {
    class EditionAndError(val edition: Edition, val error: Throwable)

    class ActiveDownload(val cancelCallback: () -> Unit)

    /**
     * Buffers up to 16 errors for slow collectors before emit has to suspend.
     */
    private val mutableErrorFlow = MutableSharedFlow<EditionAndError>(extraBufferCapacity = 16)
    val errorFlow: SharedFlow<EditionAndError> = mutableErrorFlow.asSharedFlow()

    /** Running downloads by edition id; used on the main thread only. */
    val activeDownloads = mutableMapOf<UUID, ActiveDownload>()

    fun download(edition: Edition) {
        if (edition.id in activeDownloads) return
        /**
         * The LAZY start lets the map entry be stored before the body runs, so the removal in
         * finally cannot happen before the insertion.
         */
        val job = Scopes.main.launch(start = CoroutineStart.LAZY) {
            try {
                downloadedEditionsManager.download(edition)
                editionPresenter.present(edition)
            } catch (e: CancellationException) {
                // A cancellation through the stored callback is rethrown rather than reported;
                // finally still removes the entry.
                throw e
            } catch (e: Exception) {
                mutableErrorFlow.emit(EditionAndError(edition, e))
            } finally {
                activeDownloads.remove(edition.id)
            }
        }
        activeDownloads[edition.id] = ActiveDownload { job.cancel() }
        job.start()
    }
}
