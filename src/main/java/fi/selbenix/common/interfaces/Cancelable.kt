/*
 * Declares a single operation for stopping work that is under way.
 */
package fi.selbenix.common.interfaces

interface Cancelable {
    fun cancel()
}
