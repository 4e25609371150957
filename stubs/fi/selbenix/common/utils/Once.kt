// Replacement of the outside library fi.selbenix.common: runs a task at most once.
package fi.selbenix.common.utils

import java.util.concurrent.atomic.AtomicBoolean

class Once {
    private val done = AtomicBoolean(false)

    fun run(task: Runnable) {
        if (done.compareAndSet(false, true)) task.run()
    }
}
