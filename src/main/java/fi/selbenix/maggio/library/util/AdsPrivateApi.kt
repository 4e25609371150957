/*
 * Asks the ad manager for a user token and hands the callback a wrapper that holds either the
 * token or the error.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.ads.AdManager

/** The ad SDK's user token for the app's own use. */
object AdsPrivateApi {
    class MaybeToken(private val result: Result<String>) {
        /**
         * Rethrows the failure instead of calling block.
         */
        fun applyOrRethrowException(block: (String) -> Unit) = block(result.getOrThrow())
    }

    fun getUserToken(manager: AdManager, callback: (MaybeToken) -> Unit) {
        manager.getUserToken(20).subscribe(
            { callback(MaybeToken(Result.success(it))) },
            { callback(MaybeToken(Result.failure(it))) },
        )
    }
}
