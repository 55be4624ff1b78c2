/*
 * Adapts a Kovenant Deferred to Resolvable, forwarding each outcome to it.
 */
package fi.selbenix.booklibraryui

import nl.komponents.kovenant.Deferred

class DeferredResolvable<V, E: Throwable>(val deferred: Deferred<V, E>) : Resolvable<V, E> {
    override fun reject(error: E) {
        deferred.reject(error)
    }

    override fun resolve(value: V) {
        deferred.resolve(value)
    }
}
