/*
 * Mirrors the list service's event stream into two outputs. A StateUpdate replaces the ID set
 * behind articles, and a ServiceFailure either emits loginRequired or becomes a localized toast.
 * The save, forget and toggle methods call the service directly. The resulting state only arrives
 * later through its events, so articles can lag behind those calls.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Handles interacting with the bookshelf list service for saved news articles.
 *
 * * Presents the saved articles state as a set of publisher article IDs.
 * * Handles toasting the error messages.
 * * Provides additional methods, e.g. `toggleArticle(id)`.
 */
class SavedArticlesService(private val listService: ListAPIService) {
    private val disposeBag = CompositeDisposable()
    /**
     * Replays the latest set to new subscribers, but holds nothing until the first StateUpdate
     * arrives.
     */
    private val statePublisher: BehaviorSubject<Set<String>> = BehaviorSubject.create()

    /**
     * Only current subscribers receive login signals, because a PublishSubject replays nothing.
     */
    private val loginRequiredPublisher: PublishSubject<Unit> = PublishSubject.create()
    val loginRequired: Observable<Unit>
        get() = loginRequiredPublisher

    val articles: CurrentValueObservable<Set<String>> = CurrentValueObservable(statePublisher)

    init {
        val eventsObservable = listService.events
        subscribeBy(
            eventsObservable,
            onError = { },
            onNext = {
                when (it) {
                    is Event.ServiceFailure -> {
                        // Authentication failures produce no toast, only a loginRequired signal.
                        if (it.error is Failure.AuthenticationRequired) {
                            loginRequiredPublisher.onNext(Unit)
                        } else {
                            val failureText = toastTextFromFailure(it.error)
                            failureText?.let { text -> Provider.toastPoster.get()?.post(text, Toast.LENGTH_LONG) }
                        }
                    }

                    is Event.StateUpdate -> {
                        // Each update replaces the whole set with the IDs of computedItems, and
                        // duplicate IDs collapse into one.
                        statePublisher.onNext(
                            it.new.computedItems.map { item -> item.id }.toSet()
                        )
                    }
                }
            }
        ).disposeIn(disposeBag)
    }

    /**
     * Builds "<operation title> <reason>". For example, an Add that fails with TooManyOperations
     * gives the save-failed text, a space, then the busy reason. Returns null only for a network
     * failure during GetAll, which means no toast is posted.
     */
    private fun toastTextFromFailure(failure: Failure): String? {

        val context = LocaleContextHolder.localeContext
        val operationTitle = when (failure.operation) {
            is Operation.Add -> context.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> context.getString(R.string.ui_news_saved_articles_removal_failed)
            Operation.GetAll -> {
                if (failure is Failure.NetworkError) {
                    // Network failures while fetching the list are not shown.
                    return null
                }

                context.getString(R.string.ui_news_saved_articles_retrieval_failed)
            }
        }

        // Any failure other than TooManyOperations or NetworkError gets the internal-error reason.
        val reason = when (failure) {
            is Failure.TooManyOperations -> context.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> context.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> context.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }

        return "$operationTitle $reason"
    }

    fun saveArticle(publisherId: String) {
        // Blank IDs, empty or whitespace only, never reach the service.
        if (publisherId.isBlank()) {
            return
        }

        listService.add(publisherId)
    }

    fun forgetArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }

        listService.delete(publisherId)
    }

    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }

        // Decides from the last set the service published, not from requests still in flight. With
        // no set yet, the ID counts as unsaved and gets added.
        val isSaved = articles.value?.contains(publisherId) == true
        if (isSaved) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    /**
     * The refreshed list arrives as a StateUpdate or failure event, not as a return value.
     */
    fun update() {
        listService.update()
    }
}
