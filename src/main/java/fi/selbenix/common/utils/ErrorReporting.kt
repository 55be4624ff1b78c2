/*
 * Declares a reporting contract that takes a throwable or a message, optionally with a context
 * string and extra data, plus breadcrumbs.
 */
package fi.selbenix.common.utils

/** A crash/error reporting service. */
interface ErrorReporting {
    fun sendErrorReport(throwable: Throwable)

    fun sendErrorReport(throwable: Throwable, context: String?, data: Any?)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, context: String?, data: Any?)

    fun addBreadcrumb(message: String)
}
