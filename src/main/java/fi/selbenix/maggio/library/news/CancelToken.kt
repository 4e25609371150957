/*
 * Cancellation flag with one optional callback. cancel() is idempotent: it sets isCancelled, runs
 * the stored callback once and drops it. whenCancelled replaces any earlier callback, and a
 * callback registered after cancellation never runs.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

internal class CancelToken(private val randomValue: Int = Random.nextInt()) {
    var isCancelled = false
        private set

    private var whenCancelled: (() -> Unit)? = null

    fun whenCancelled(completion: () -> Unit) {
        whenCancelled = completion
    }

    fun cancel() {
        if (isCancelled) {
            return
        }

        isCancelled = true
        whenCancelled?.invoke()
        whenCancelled = null
    }

    /**
     * Equality and hash use only the random value, so two tokens created with defaults almost
     * never compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            javaClass != other?.javaClass -> false
            else -> randomValue == (other as CancelToken).randomValue
        }
    }

    override fun hashCode(): Int {
        return randomValue
    }
}
