// Replacement of the outside library fi.selbenix.common: shared background executors.
package fi.selbenix.common

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object ExecutorPool {
    /** Computation work, one thread per processor (at least two). */
    val cpuExecutor: ExecutorService =
        Executors.newFixedThreadPool(maxOf(2, Runtime.getRuntime().availableProcessors()), daemonThreads("cpu"))

    /** File system work, one task at a time. */
    val fsExecutor: ExecutorService = Executors.newSingleThreadExecutor(daemonThreads("fs"))

    private fun daemonThreads(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable -> Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }
}
