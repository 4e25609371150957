package fi.selbenix.maggio.library

import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.standalone.BuildConfig

object LibraryDeployment {
    // Debug builds stop at a failed assertion; other builds keep the reporting callback.
    fun setAssertDebugMode() {
        if (BuildConfig.DEBUG) {
            // The thrown error does not say which assertion failed.
            Assertions.setAssertionCallback { throw AssertionError("Assertion failure") }
        }
    }
}
