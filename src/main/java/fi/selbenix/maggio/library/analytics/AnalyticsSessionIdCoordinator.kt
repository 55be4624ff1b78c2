package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.sharedstate.SharedStateStorage
import java.util.UUID

/**
 * The analytics session id the event loggers share (in [sharedStateStorage]): a new one for each
 * started session; a resumed session keeps its id, or gets one when none was started.
 */
class AnalyticsSessionIdCoordinator(private val sharedStateStorage: SharedStateStorage) {
    fun onStartSession() {
        sharedStateStorage[SESSION_ID_KEY] = UUID.randomUUID().toString()
    }

    fun onResumeSession() {
        synchronized(sharedStateStorage) {
            if (sharedStateStorage[SESSION_ID_KEY] == null) {
                sharedStateStorage[SESSION_ID_KEY] = UUID.randomUUID().toString()
            }
        }
    }

    private companion object {
        /** The key the HTTP event logger reads the session id from. */
        const val SESSION_ID_KEY = "analytics.session_id"
    }
}
