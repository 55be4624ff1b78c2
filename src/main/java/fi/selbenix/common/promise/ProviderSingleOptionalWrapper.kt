/*
 * Holds a value, possibly null, wrapped in Optional inside a SingleSubject so that a stored null
 * still makes isSet true.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class ProviderSingleOptionalWrapper<T>() {
    private var singleSubject = SingleSubject.create<Optional<T>>()
    val single: Single<Optional<T>> = singleSubject

    fun get(block: (value: T?) -> Unit) {
        singleSubject.subscribe { value: Optional<T> ->
            block(value.value)
        }.ignoreDisposable()
    }

    fun get(): T? {
        if (singleSubject.hasValue()) {
            // hasValue is true here, so blockingGet returns without waiting.
            return singleSubject.blockingGet().value
        }
        return null
    }

    fun getOrSet(setterBlock: () -> T): T? {
        // get() gives null both when unset and when null was stored, so in either case setterBlock
        // runs and set is called.
        var result = get()
        if (result == null) {
            result = setterBlock()
            set(result)
        }
        return result
    }

    val isSet: Boolean get() {
        return singleSubject.hasValue()
    }

    fun set(value: T?) {
        singleSubject.onSuccess(Optional(value))
    }

    suspend fun value(): T? {
        return single.valueOrThrow().value
    }
}
