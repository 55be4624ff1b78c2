package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.rxjava.Single

import java.util.UUID

object LibraryAnalytics : EventWriter {
    private var eventLoggers: List<LibraryEventLogger>? = null
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>>? = null
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null

    /**
     * Logs the [Event] emitted by the given [event]. If creating the event fails,
     * a warning is logged instead.
     */
    fun write(event: Single<Event>) = event.subscribeBy(
        onSuccess = { write(it) },
        onError = { Log.warn("Failed to create event: $it") }
    )

    /**
     * Logs the [Event] class using event loggers. Every event will include a unique event id.
     *
     * If [configure] wasn't called or event loggers are missing, no event will be logged.
     */
    override fun write(event: Event) {
        // Events with null attributes are passed on without an EventId; otherwise the caller's map
        // is changed.
        event.attributes?.put("EventId", UUID.randomUUID().toString())
        mapFunctionToLoggers { onEvent(event) }
    }

    private fun isEventLoggingConfigured() = eventLoggers != null

    /**
     * Applies [onResult] to all configured event loggers and to the current activity loggers.
     */
    private fun mapFunctionToLoggers(onResult: LibraryEventLogger.() -> Unit) {
        // Read once into a local so the mutable property can be smart-cast.
        val loggers = eventLoggers
        if (loggers != null) {
            // The mapped list is discarded; only the side effects matter.
            loggers.map { onResult(it) }
        } else {
            Log.warn("No event loggers have been set!")
        }
        // Activity loggers are notified even when configure was never called.
        activityLoggers?.second?.forEach(onResult)
    }

    /** Notifies all event loggers of external attributes. Does nothing if no loggers exist. */
    fun addExternalAttributes(attributes: Map<String, Any>) =
        mapFunctionToLoggers { addExternalAttributes(attributes) }

    /** Sets the event loggers. If event loggers have already been set, this method does nothing. */
    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        screenIdCoordinator: ScreenIdCoordinator,
    ) {
        // Only the first configuration wins, including its coordinators; call reset() before
        // configuring again.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }
        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.screenIdCoordinator = screenIdCoordinator
        eventLoggers = loggers
    }

    /** Notifies all event loggers that app has ended user's session. Does nothing if no loggers exist. */
    fun endSession() = mapFunctionToLoggers { endSession() }

    /**
     * Removes event loggers which are no longer in use.
     *
     * @param activityId removes the loggers which are tied to a specific activity instance, e.g. a reader activity
     */
    fun removeActivityLoggers(activityId: UUID) {
        activityLoggers?.let {
            // Cleared only for the matching id, so an older activity finishing late keeps a newer
            // activity's loggers.
            if (it.first == activityId) activityLoggers = null
        }
    }

    /** Notifies all event loggers to remove an external attribute. Does nothing if no loggers exist. */
    fun removeExternalAttribute(externalAttribute: String) =
        mapFunctionToLoggers { removeExternalAttribute(externalAttribute) }

    /** Removes all event loggers and session coordinators */
    fun reset() {
        // Leaves eventLoggers null so configure is accepted again.
        activityLoggers = null
        eventLoggers = null
        analyticsSessionIdCoordinator = null
        screenIdCoordinator = null
    }

    /** Notifies all event loggers that app has resumed user's session. Does nothing if no loggers exist. */
    fun resumeSession() {
        // The session coordinator is updated before the loggers; with none set, the loggers are
        // still notified.
        analyticsSessionIdCoordinator?.onResumeSession() ?: run {
            Log.warn("Use configure before using this class")
        }
        mapFunctionToLoggers { resumeSession() }
    }

    /**
     * Sets the event loggers tied to a specific activity instance, replacing any previous ones.
     *
     * @param activityId given to event loggers
     * @param loggers event loggers to track events
     */
    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        // Only one activity holds loggers at a time; a new id replaces the previous activity's
        // set.
        activityLoggers = Pair(activityId, loggers)
    }

    /** Notifies all event loggers about user's signed-in status. Does nothing if no loggers exist. */
    fun setSignedIn(isSignedIn: Boolean) = mapFunctionToLoggers { setSignedIn(isSignedIn) }

    /** Notifies all event loggers that app has started user's session. Does nothing if no loggers exist. */
    fun startSession() {
        analyticsSessionIdCoordinator?.onStartSession() ?: run {
            Log.warn("Use configure before using this class")
        }
        mapFunctionToLoggers { startSession() }
    }
}
