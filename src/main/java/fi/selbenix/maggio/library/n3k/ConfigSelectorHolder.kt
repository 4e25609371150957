/*
 * Keeps the most recently injected config selector and exposes its spec. The BehaviorSubject
 * replays the latest selector to new subscribers, and switchMap drops the previous selector's spec
 * whenever another is injected.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object ConfigSelectorHolder {
    private val selector = BehaviorSubject.create<ConfigSelector>()

    // The spec of the selector injected last.
    val specObservable: Observable<AppConfig> = selector.switchMap { it.spec }

    fun inject(configSelector: ConfigSelector) {
        selector.onNext(configSelector)
    }
}
