/*
 * Forwards resolve to onSuccess and reject to onError on the held SingleSubject.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.rxjava.subjects.SingleSubject

class SingleResolvable<V, E: Throwable>(val singleSubject: SingleSubject<V>) : Resolvable<V, E> {
    override fun reject(error: E) {
        singleSubject.onError(error)
    }

    override fun resolve(value: V) {
        singleSubject.onSuccess(value)
    }
}
