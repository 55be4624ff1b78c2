/*
 * Every builder here creates its OuterScopeTrace before starting the coroutine and runs the block
 * inside rethrowingWith with it. The functions ending in In take the scope as a parameter and get
 * their own JVM names. runBlockingWithOuterScope blocks the calling thread until the block ends.
 */
package fi.selbenix.common.coroutines

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

// Coroutine builders that keep the caller's ("outer") stack: a failure inside the block carries
// the place that started it as a suppressed exception, which the coroutine's own stack lacks.

/** Where a coroutine was started. */
class OuterScopeTrace : Throwable("Coroutine started here")

/**
 * Cancellation is rethrown untouched; any other throwable gets the trace at most once, so with
 * nested builders only the innermost trace is kept as the error passes outward.
 */
private inline fun <T> rethrowingWith(trace: OuterScopeTrace, block: () -> T): T =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (e.suppressed.none { it is OuterScopeTrace }) e.addSuppressed(trace)
        throw e
    }

fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    // Made here, not inside launch, so its stack records the caller rather than the coroutine's
    // thread.
    val trace = OuterScopeTrace()
    return launch { rethrowingWith(trace) { block() } }
}

@JvmName("launchWithOuterScopeIn")
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)

fun <T> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> {
    val trace = OuterScopeTrace()
    return async { rethrowingWith(trace) { block() } }
}

@JvmName("asyncWithOuterScopeIn")
fun <T> asyncWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Deferred<T> =
    scope.asyncWithOuterScope(block)

suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
    val trace = OuterScopeTrace()
    return withContext(context) { rethrowingWith(trace) { block() } }
}

fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T {
    val trace = OuterScopeTrace()
    return runBlocking { rethrowingWith(trace) { block() } }
}
