/*
 * Runs list operations against the list API one at a time. add, delete and update append an
 * Operation to state.pending. runNext sends the head of the queue, and finish replaces the
 * confirmed items with the server's answer, or keeps them on error, then drops the head and starts
 * the next one. Every state change goes out as a StateUpdate, and a full queue or a failed request
 * goes out as a ServiceFailure. Request results are handled on UiScheduler.scheduler.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.IOException

/**
 * Keeps one list of the list API: the items the server confirmed (cached on disk) and up to
 * [batchSize] queued operations, sent one at a time. State changes and failures arrive on
 * [events], on the main thread.
 */
class ListAPIService(
    private val listId: String,
    private val batchSize: Int,
    private val networking: ListAPINetworking,
    private val parser: ListAPIParser,
    private val cache: ListAPICache,
) {
    /**
     * For example, items [a] with pending [Add b, Delete a, Add b] gives computedItems [b],
     * because an Add of an id already present adds nothing.
     */
    class State(val items: List<ListItem>, val pending: List<Operation>) {
        /** The items as they will be once the queued operations succeed. */
        val computedItems: List<ListItem>
            get() = pending.fold(items) { list, operation ->
                when (operation) {
                    is Operation.Add -> if (list.any { it.id == operation.id }) list else list + ListItem(operation.id)
                    is Operation.Delete -> list.filter { it.id != operation.id }
                    Operation.GetAll -> list
                }
            }
    }

    private val subject = PublishSubject.create<Event>()
    /**
     * Starts from the disk cache, so the last confirmed list shows before any request is made.
     */
    private var state = State(readCache(), emptyList())
    /**
     * True while a request is in flight; it keeps requests to one at a time.
     */
    private var running = false

    /** Starts with the current state. */
    val events: Observable<Event> = Observable.defer { subject.startWithItem(Event.StateUpdate(state, state)) }

    fun add(id: String) = enqueue(Operation.Add(id))

    fun delete(id: String) = enqueue(Operation.Delete(id))

    fun update() {
        // Skips a second GetAll while one is queued, including one whose request is running, since
        // the head stays pending until finish.
        if (Operation.GetAll !in state.pending) {
            enqueue(Operation.GetAll)
        }
    }

    /**
     * A missing or unparsable cache gives an empty list instead of failing construction.
     */
    private fun readCache(): List<ListItem> = try {
        cache.read(listId)?.let { parser.parseItems(it) } ?: emptyList()
    } catch (e: Exception) {
        Log.error("Could not read the cached list $listId: $e")
        emptyList()
    }

    private fun enqueue(operation: Operation) {
        // For example, with batchSize 3 and 3 pending, a fourth operation is reported but never
        // queued, and the state stays unchanged.
        if (state.pending.size >= batchSize) {
            subject.onNext(Event.ServiceFailure(Failure.TooManyOperations(operation)))
            return
        }
        // The head stays in pending while its request runs, so computedItems already reflects it.
        setState(State(state.items, state.pending + operation))
        runNext()
    }

    private fun runNext() {
        val operation = state.pending.firstOrNull() ?: return
        // The running request calls runNext from finish, so the new operation waits its turn.
        if (running) {
            return
        }
        running = true
        val request = when (operation) {
            is Operation.Add -> networking.add(listId, operation.id)
            is Operation.Delete -> networking.delete(listId, operation.id)
            Operation.GetAll -> networking.getAll(listId)
        }
        // On success, the server's list is written to the cache before finishing; on error, the
        // previously confirmed items are kept.
        request
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onSuccess = { items ->
                    cache.write(listId, parser.encodeItems(items))
                    finish(items, null)
                },
                onError = { finish(state.items, failure(operation, it)) },
            )
            .ignoreDisposable()
    }

    private fun finish(items: List<ListItem>, failure: Failure?) {
        running = false
        // drop(1) removes the head, which is the operation just sent, because enqueue only
        // appends.
        setState(State(items, state.pending.drop(1)))
        // The StateUpdate goes out before the failure, so listeners see the queue shrink first.
        failure?.let { subject.onNext(Event.ServiceFailure(it)) }
        runNext()
    }

    /**
     * HTTP 403 from an add gives AuthenticationRequired; a missing JWT reaches this point as
     * HttpError(401) from the networking, so it lands here too.
     */
    private fun failure(operation: Operation, error: Throwable): Failure = when {
        error is ListAPINetworking.HttpError && (error.statusCode == 401 || error.statusCode == 403) ->
            Failure.AuthenticationRequired(operation)
        error is IOException -> Failure.NetworkError(operation)
        else -> Failure.ServerError(operation)
    }

    private fun setState(new: State) {
        val old = state
        state = new
        subject.onNext(Event.StateUpdate(old, new))
    }
}
