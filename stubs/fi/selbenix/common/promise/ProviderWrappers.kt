// Replacement of the outside library fi.selbenix.common: holders of shared services and values that readers may wait for.
package fi.selbenix.common.promise

import android.app.Activity
import fi.selbenix.common.ActivityCallbacks
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

/** A service set once at setup; a later [set] replaces it. */
class ProviderSingleWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()

    val isSet: Boolean get() = subject.hasValue()

    /** The value, or the first one set later. */
    val single: Single<T> get() = subject.firstOrError()

    fun set(value: T) = subject.onNext(value)

    fun get(): T? = subject.value

    /** Calls [callback] with the value now, or when it is set. */
    fun get(callback: (T) -> Unit) {
        single.subscribeBy(onSuccess = callback)
    }
}

/** A service that a configuration may leave out by setting null. */
class ProviderSingleOptionalWrapper<T : Any> {
    private val subject = BehaviorSubject.create<Optional<T>>()

    val isSet: Boolean get() = subject.hasValue()

    /** The value (empty when set to null), or the first one set later. */
    val single: Single<Optional<T>> get() = subject.firstOrError()

    fun set(value: T?) = subject.onNext(Optional(value))

    fun get(): T? = subject.value?.value

    /** Calls [callback] with the value now, or when it is set. */
    fun get(callback: (T?) -> Unit) {
        single.subscribeBy(onSuccess = { callback(it.value) })
    }

    /** Sets the value made by [create] unless one is set; returns the value held. */
    @Synchronized
    fun getOrSet(create: () -> T?): T? {
        if (!isSet) set(create())
        return get()
    }
}

/** A value that is replaced over time. */
open class ProviderCurrentValueWrapper<T : Any> {
    protected val subject: BehaviorSubject<Optional<T>> = BehaviorSubject.createDefault(Optional(null))

    val value: T? get() = subject.value?.value

    /** The current value and every later one. */
    val observable: Observable<T> get() = subject.filter { it.value != null }.map { it.value!! }

    /** The current value, or the first one given later. */
    val single: Single<T> get() = observable.firstOrError()

    fun update(value: T) = subject.onNext(Optional(value))

    /** Calls [block] with the current value, or with the first one given later. */
    fun last(block: (T) -> Unit) {
        single.subscribeBy(onSuccess = block)
    }
}

/** A value that belongs to an activity: it is dropped when that activity is destroyed. Main thread only. */
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> : ProviderCurrentValueWrapper<T>() {
    private var owner: Activity? = null

    fun update(activity: Activity, value: T) {
        if (owner !== activity) {
            owner = activity
            activity.application.registerActivityLifecycleCallbacks(object : ActivityCallbacks() {
                override fun onActivityDestroyed(destroyed: Activity) {
                    if (destroyed !== activity) return
                    activity.application.unregisterActivityLifecycleCallbacks(this)
                    if (owner === activity) {
                        owner = null
                        subject.onNext(Optional(null))
                    }
                }
            })
        }
        update(value)
    }
}
