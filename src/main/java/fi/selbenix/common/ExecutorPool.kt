package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** The app's shared executors. */
object ExecutorPool {
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)

    val uiExecutor: Executor = UiThreadExecutor

    /** One thread, so file work runs in order. */
    val fsExecutor: ExecutorService = Executors.newSingleThreadExecutor(threads("fs"))

    /** One thread for CPU work that must run in order. */
    val cpuExecutor: ExecutorService = Executors.newSingleThreadExecutor(threads("cpu"))

    val cpuPoolExecutor: ExecutorService = Executors.newFixedThreadPool(cores, threads("cpu-pool"))

    /** For CPU work around network requests (parsing, precaching). */
    val networkCpuPool: ExecutorService = Executors.newFixedThreadPool(cores, threads("network-cpu"))

    private fun threads(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
