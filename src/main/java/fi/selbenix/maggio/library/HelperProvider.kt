package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * One wrapper for the process; the property is never replaced.
 */
object HelperProvider {
    // Set once the library activity has been shown in this process.
    val mainActivityShown: ProviderSingleWrapper<Boolean> = ProviderSingleWrapper()
}
