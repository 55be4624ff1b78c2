/*
 * Holds one non-null value in a SingleSubject, readable at once through get() or later through the
 * callback, the Single or the suspending methods.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class ProviderSingleWrapper<T : Any>() {
    private val singleSubject = SingleSubject.create<T>()
    val single: Single<T> = singleSubject

    fun get(block: (value: T) -> Unit) {
        singleSubject.subscribe {
            block(it)
        }.ignoreDisposable()
    }

    fun get(): T? {
        if (singleSubject.hasValue()) {
            return singleSubject.blockingGet()
        }
        return null
    }

    fun getOrSet(setterBlock: () -> T): T {
        var result = get()
        // Since T is non-null, a null here only means nothing was set, so setterBlock runs only
        // while the subject is empty.
        if (result == null) {
            result = setterBlock()
            set(result)
        }
        return result
    }

    fun isSet(): Boolean {
        return singleSubject.hasValue()
    }

    fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    /**
     * Suspends on single, which emits once set has been called.
     */
    suspend fun value(): T {
        return single.valueOrThrow()
    }

    suspend fun valueOrNull(): T? {
        return single.valueOrNull()
    }
}
