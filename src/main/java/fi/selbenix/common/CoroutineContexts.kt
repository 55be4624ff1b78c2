/*
 * Exposes coroutine contexts: fs runs its coroutines one after another on a single thread, cpuPool
 * shares a fixed pool, and network uses Dispatchers.IO.
 */
package fi.selbenix.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** Coroutine dispatchers over the [ExecutorPool] executors. */
object CoroutineContexts {
    val fs: CoroutineContext = ExecutorPool.fsExecutor.asCoroutineDispatcher()
    val cpuPool: CoroutineContext = ExecutorPool.cpuPoolExecutor.asCoroutineDispatcher()
    val network: CoroutineContext = Dispatchers.IO
}
