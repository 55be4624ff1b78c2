package fi.selbenix.common.rx

import android.annotation.SuppressLint
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("CheckResult")
inline fun <T> Single<T>.always(crossinline body: (T?, Throwable?) -> Unit): Single<T> {
    // Subscribes right away and drops the Disposable, so this observer cannot be cancelled. The
    // same Single is returned, and a cold source runs again for each later subscriber.
    subscribe { value, e -> body(value, e) }
    return this
}

fun <T> coroutineSingle(
        scope: CoroutineScope,
        block: suspend CoroutineScope.(SingleEmitter<T>) -> Unit
): Single<T> {
    var job: Job? = null

    return Single.create<T> { emitter ->
        job = scope.launch { block(emitter) }
    }
            .doOnDispose { job?.cancel() }
            .doFinally { job = null }
}

/** Fires with observing error, ignores nils */
@SuppressLint("CheckResult")
fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> {
    subscribe { _: T?, e -> e?.let(body) }
    return this
}

/**
 * True once either a value or an error has been stored.
 */
val <T> SingleSubject<T>.isCompleted: Boolean
    get() = hasValue() || hasThrowable()

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) onError(error)
}

fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    if (!isDisposed) onSuccess(value)
}

/** Fires with observing success, ignores nils */
@SuppressLint("CheckResult")
inline fun <T> Single<T>.success(crossinline body: (T) -> Unit): Single<T> {
    subscribe { value: T?, _ -> value?.let(body) }
    return this
}

/**
 *  Returns the value from this [Single] or, after logging the exception, `null` if this [Single] was completed with an exception.
 */
suspend fun <T> Single<T>.valueOrNull(): T? {
    return try {
        valueOrThrow()
    } catch (e: Throwable) {
        // A cancelled caller stays cancelled; only the Single's own error becomes null.
        currentCoroutineContext().ensureActive()
        Log.warn(e)
        null
    }
}

/**
 * Returns the value from this [Single] or subsequently throws [Throwable] used to complete this [Single].
 */
suspend fun <T> Single<T>.valueOrThrow(): T {
    return suspendCancellableCoroutine { continuation ->
        val disposable = subscribe(continuation::resume, continuation::resumeWithException)
        // Cancelling the coroutine disposes the subscription, so the Single's work is not left
        // running after the caller gives up.
        continuation.invokeOnCancellation { disposable.dispose() }
    }
}

/**
 * Returns the result from this [Single] or subsequently, returns the [Throwable] used to complete this [Single] wrapped to the failure.
 */
suspend fun <T> Single<T>.valueResult(): Result<T> {
    // Errors resume normally as Result.failure, so this call does not throw the Single's error.
    return suspendCancellableCoroutine { continuation ->
        val disposable = subscribe(
                { value -> continuation.resume(Result.success(value)) },
                { e -> continuation.resume(Result.failure(e)) }
        )
        continuation.invokeOnCancellation { disposable.dispose() }
    }
}
