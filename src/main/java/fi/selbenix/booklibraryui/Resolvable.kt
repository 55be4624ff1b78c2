/*
 * Receives one outcome of an operation: either a value or an error.
 */
package fi.selbenix.booklibraryui

interface Resolvable<V, E:Throwable> {
    fun reject(error: E)
    fun resolve(value: V)
}
