package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.rxjava.Observable

/**
 * Selects the spec that the library's views are built from: the profile's app config, once there
 * is one.
 */
class ConfigSelector(val spec: Observable<AppConfig>) {
    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector = ConfigSelector(
            Observable.defer {
                // Emits one config and completes; later config updates are not passed on.
                userProfile.appConfig?.let { Observable.just(it) } ?: userProfile.appConfigUpdated.take(1)
            }
        )
    }
}
