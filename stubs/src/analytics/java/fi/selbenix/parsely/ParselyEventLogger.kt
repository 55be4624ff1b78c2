// Stand-in for the Parse.ly analytics module's logger (an outside analytics service, not rebuilt): compiled with the
// app, it writes each event it is given to the app's log.
package fi.selbenix.parsely

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration

class ParselyEventLogger private constructor() : LibraryEventLogger {
    override fun onEvent(event: Event) = Log.info("parsely event: ${event.name}")

    companion object {
        @JvmStatic
        fun create(context: Context, configuration: HttpAnalyticsConfiguration?): ParselyEventLogger = ParselyEventLogger()
    }
}
