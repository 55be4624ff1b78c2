package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.LibraryEventLogger

/**
 * Keeps the analytics loggers of the library activity on screen told of the user's context (signed
 * in or not), including loggers made after the context last changed.
 */
class AnalyticsContextUpdater {
    private var loggers: List<LibraryEventLogger> = emptyList()
    private var signedIn: Boolean? = null

    fun setLoggers(loggers: List<LibraryEventLogger>) {
        this.loggers = loggers
        signedIn?.let { signedIn -> loggers.forEach { it.setSignedIn(signedIn) } }
    }

    fun setSignedIn(signedIn: Boolean) {
        this.signedIn = signedIn
        loggers.forEach { it.setSignedIn(signedIn) }
    }
}
