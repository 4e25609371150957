/*
 * Builds an Editions instance from the constructor inputs, then wires a download coordinator, tap
 * handler and deleter around its presenter and downloaded-editions objects, in that order, because
 * each later helper takes earlier ones as arguments. Feed refreshes are published on two replaying
 * shared flows: one for the outcome and one for whether a refresh is running. Download errors from
 * the coordinator are collected on the main scope and go either to the paywall presenter or to a
 * toast. Callback-based Editions calls are turned into suspend functions.
 */
package fi.selbenix.maggio.library.editions

import android.app.Application
import android.widget.Toast
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContextHolder
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

public class EditionsStandalone(
    appId: String,
    public val tokenProvider: TokenProvider,
    application: Application,
    adManager: AdManager,
    scale: Float,
    appdataNetworking: AppdataNetworking,
    userProfile: UserProfile,
    private val downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
) {

    public val editions: Editions
    public val downloadCoordinator: EditionsDownloadCoordinator
    public val editionTapHandler: EditionTapHandler
    public val editionsDeleter: EditionsDeleter

    private val application: Application
    private val updateFeedMutableFlow: MutableSharedFlow<UpdateState>
    public val updateFlow: SharedFlow<UpdateState>

    private val updateCycleMutableFlow: MutableSharedFlow<UpdateCycleState>
    public val updateCycleFlow: SharedFlow<UpdateCycleState>
    private val localeContext = LocaleContextHolder.localeContext

    init {
        this.application = application

        editions = Editions(
            appid = appId,
            tokenProvider = tokenProvider,
            editionsAnalytics = EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger),
            application = application,
            adManager = adManager,
            configuration = EditionsConfiguration(scale, userProfile.storageLocation),
            appdataClient = appdataNetworking,
        )

        // A replay of 1 lets a collector that subscribes late still receive the latest update
        // outcome.
        updateFeedMutableFlow = MutableSharedFlow(replay = 1)
        updateFlow = updateFeedMutableFlow.asSharedFlow()

        updateCycleMutableFlow = MutableSharedFlow(replay = 1)
        updateCycleFlow = updateCycleMutableFlow.asSharedFlow()

        downloadCoordinator = EditionsDownloadCoordinator(
            editions.editionPresenter,
            editions.downloadedEditionsManager
        )

        editionTapHandler = EditionTapHandler(
            application,
            editions.downloadedEditionsProvider,
            editions.editionPresenter,
            downloadCoordinator
        )

        editionsDeleter = EditionsDeleter(editions.downloadedEditionsManager)

        // Collected on Scopes.main for as long as that scope runs, so every download error from
        // the coordinator reaches this handler.
        downloadCoordinator.errorFlow.onEach { editionAndError ->
            val error = editionAndError.error
            (error as? DownloadInfoException)?.let {
                // The paywall presenter gets the first chance at a DownloadInfoException; a toast
                // is shown only if it returns false.
                if (!downloadFailurePaywallPresenter.handleEditionDidFailLoading(editionAndError.edition, it)) {
                    val displayError = when (it) {
                        // Only NoEntitlements gets its own localized text; every other
                        // DownloadInfoException shows its own message.
                        DownloadInfoException.NoEntitlements -> localeContext.getString(R.string.ui_error_downloading_edition_no_entitlements)
                        else -> error?.message
                    }
                    showError(displayError)
                }
            } ?: run {
                showError(error?.message)
            }
        }.launchIn(Scopes.main)
    }

    private fun showError(displayError: String?) {
        // A null message becomes "Unknown error" before being formatted into the localized string.
        val text = localeContext.getString(R.string.ui_error_downloading_edition, displayError ?: "Unknown error")
        // If no toast poster is available, the error is not shown.
        Provider.toastPoster.get()?.post(text, Toast.LENGTH_LONG)
    }

    public fun cleanupOnLogout() {
        // Cancel running downloads, then delete every downloaded edition
        launchWithOuterScope(Scopes.main) {
            // Downloads are cancelled before deletion starts, so an edition still downloading is
            // not written again after it has been deleted.
            downloadCoordinator.activeDownloads.values.forEach { it.cancelCallback() }

            // Editions are skipped when there is no edition provider or when editionAsync returns
            // null for the id.
            editions.downloadedEditionsProvider.downloadedEditions()
                .mapNotNull { editions.getEditionProvider()?.editionAsync(it.id) }
                .forEach { edition ->
                    Log.debug("Deleting edition ${edition.title}")
                    editionsDeleter.deleteEdition(edition)
                }
        }
    }

    public fun updateFeed() {
        updateFeed {}
    }

    /**
     * UPDATING is emitted before the request. The outcome and FINISHED are emitted before
     * completion runs, so anyone waiting on completion already sees the final state.
     */
    private fun updateFeed(completion: () -> Unit) {
        updateCycleMutableFlow.tryEmit(UpdateCycleState.UPDATING)
        editions.updateFeed { success ->
            val updateState = if (success) UpdateState.UPDATED else UpdateState.UPDATE_FAILED
            updateFeedMutableFlow.tryEmit(updateState)
            updateCycleMutableFlow.tryEmit(UpdateCycleState.FINISHED)
            completion()
        }
    }

    /**
     * Resumes with the success flag that the Editions initialize callback reports.
     */
    public suspend fun initialize(): Boolean = suspendCancellableCoroutine { continuation ->
        editions.initialize { success -> continuation.resume(success) }
    }

    /**
     * Resumes with Unit whether or not the refresh succeeded; callers read the outcome from
     * updateFlow.
     */
    public suspend fun suspendUpdateFeed(): Unit = suspendCancellableCoroutine { continuation ->
        updateFeed { continuation.resume(Unit) }
    }

    /**
     * Reports whether a feed refresh is in progress. FINISHED is emitted after both success and
     * failure.
     */
    public enum class UpdateCycleState {
        UPDATING,
        FINISHED,
    }

    /**
     * The outcome of the most recent feed refresh.
     */
    public enum class UpdateState {
        UPDATE_FAILED,
        UPDATED,
    }
}
