/*
 * Forwards error reports and breadcrumbs to one delegate installed by configure; until then each
 * call only logs that no reporter is set and drops the report. Reports sent before configure are
 * lost.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

object RichieErrorReporting : ErrorReporting {

    private var errorReporter: ErrorReporting? = null

    override fun sendErrorReport(throwable: Throwable) {
        sendErrorReport(throwable = throwable, context = null, data = null)
    }

    override fun sendErrorReport(throwable: Throwable, context: String?, data: Any?) {
        // Read into a local so the null check and the delegate call use the same value, which also
        // lets Kotlin smart-cast the mutable property.
        val errorReporter = this.errorReporter
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }
        // A null context is replaced with the literal "Context" before it reaches the delegate.
        errorReporter.sendErrorReport(throwable, context ?: "Context", data)
    }

    override fun sendErrorReport(message: String) {
        sendErrorReport(message = message, context = null, data = null)
    }

    override fun sendErrorReport(message: String, context: String?, data: Any?) {
        val errorReporter = this.errorReporter
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }
        errorReporter.sendErrorReport(message, context ?: "Context", data)
    }

    override fun addBreadcrumb(message: String) {
        // The breadcrumb is logged at debug level even when no delegate is set.
        Log.debug { message }
        val errorReporter = this.errorReporter
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }
        errorReporter.addBreadcrumb(message)
    }

    fun configure(errorReporter: ErrorReporting) {
        // The first reporter is kept, and any later configure call leaves it in place.
        if (this.errorReporter != null) {
            Log.info { "Error reporter has been set." }
            return
        }
        this.errorReporter = errorReporter
    }
}
