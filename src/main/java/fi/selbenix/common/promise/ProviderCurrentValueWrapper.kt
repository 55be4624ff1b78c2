/*
 * Keeps the latest value in a BehaviorSubject, lets callers read it now, wait for it by callback,
 * Single or coroutine, and pushes each update to all observers.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProviderCurrentValueWrapper<T : Any> {
    private val subject: BehaviorSubject<T> = BehaviorSubject.create()
    val observable: CurrentValueObservable<T> = CurrentValueObservable(subject)

    val single: Single<T> get() {
        return observable.take(1).singleOrError()
    }

    val value: T? get() = observable.value

    fun last(block: (value: T) -> Unit) {
        value?.also(block) ?: single.subscribeBy(
            onSuccess = { block(it) },
        )
    }

    fun update(value: T) {
        subject.onNext(value)
    }

    /**
     * Resumes at once when a value exists, else after the next update; suspendCoroutine ignores
     * cancellation, so the caller waits until then.
     */
    suspend fun value(): T {
        return suspendCoroutine { continuation ->
            last { value ->
                continuation.resume(value)
            }
        }
    }
}
