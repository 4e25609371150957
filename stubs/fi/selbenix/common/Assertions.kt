// Replacement of the outside library fi.selbenix.common: soft assertions that log and report a failure instead of crashing.
package fi.selbenix.common

object Assertions {
    private var callback: (() -> Unit)? = null

    /** [callback] runs on each failed assertion. */
    @JvmStatic
    fun setAssertionCallback(callback: () -> Unit) {
        this.callback = callback
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (condition) return
        Log.error(AssertionError("Assertion failed"))
        callback?.invoke()
    }
}

object RAssert {
    fun assert(condition: Boolean) = Assertions.assertTrue(condition)
}
