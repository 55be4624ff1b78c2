package fi.selbenix.common.analytics

import android.content.Context

/**
 * A destination for analytics events (the HTTP analytics service, a third-party SDK, ...). Apart
 * from [onEvent], the calls tell the logger of the app's state; a logger that does not track a
 * piece of state ignores its call.
 */
interface LibraryEventLogger {
    /** Called once, before the first event, with the application context. */
    fun onCreate(context: Context) {}

    /** Logs [event]. */
    fun onEvent(event: Event)

    /** The app has started the user's session. */
    fun startSession() {}

    /** The app has come back to the foreground and continues the user's session. */
    fun resumeSession() {}

    /** The app has gone to the background: the user's session ends. */
    fun endSession() {}

    /** The user has signed in or out. */
    fun setSignedIn(isSignedIn: Boolean) {}

    /** Adds (or replaces) attributes that go with every later event. */
    fun addExternalAttributes(attributes: Map<String, Any>) {}

    /** Stops sending the external attribute [externalAttribute]. */
    fun removeExternalAttribute(externalAttribute: String) {}
}
