/*
 * What ListAPIService emits: a state change, with old and new, or a failure.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Event {
    class StateUpdate(val old: ListAPIService.State, val new: ListAPIService.State) : Event()
    class ServiceFailure(val error: Failure) : Event()
}
