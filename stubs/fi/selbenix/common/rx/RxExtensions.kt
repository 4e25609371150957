// Replacement of the outside library fi.selbenix.common: RxJava helpers (subscribing, disposing, bridges to coroutines).
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private val logError: (Throwable) -> Unit = { Log.error(it) }

/** Errors without an onError handler are logged. */
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

@JvmName("subscribeObservableBy")
fun <T : Any> subscribeBy(
    observable: Observable<T>,
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = observable.subscribeBy(onError, onComplete, onNext)

fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onSuccess: (T) -> Unit = {},
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

/** Marks a subscription that is meant to live as long as the process. */
fun Disposable.ignoreDisposable() = Unit

@JvmName("ignoreDisposableOf")
fun ignoreDisposable(disposable: Disposable) = disposable.ignoreDisposable()

fun Disposable.disposeIn(bag: CompositeDisposable) {
    bag.add(this)
}

val SingleSubject<*>.isCompleted: Boolean
    get() = hasValue() || hasThrowable()

/** Waits for the Single's value; its error is thrown. Cancelling the coroutine disposes it. */
suspend fun <T : Any> Single<T>.valueOrThrow(): T = suspendCancellableCoroutine { continuation ->
    val disposable = subscribe({ continuation.resume(it) }, { continuation.resumeWithException(it) })
    continuation.invokeOnCancellation { disposable.dispose() }
}

suspend fun <T : Any> Single<T>.valueResult(): Result<T> =
    try {
        Result.success(valueOrThrow())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

/** Runs [block] in [scope] on subscription; disposing cancels it. */
fun <T : Any> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> =
    Single.create { emitter ->
        val job = scope.launch {
            try {
                emitter.onSuccess(block())
            } catch (e: Throwable) {
                emitter.tryOnError(e)
            }
        }
        job.invokeOnCompletion { cause -> if (cause != null) emitter.tryOnError(cause) }
        emitter.setCancellable { job.cancel() }
    }
