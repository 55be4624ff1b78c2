// Stand-in for the UserReport analytics module's logger (an outside analytics service, not rebuilt): compiled with
// the app, it writes each event it is given to the app's log.
package fi.selbenix.userreportanalytics

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class UserReportAnalyticsEventLogger private constructor() : LibraryEventLogger {
    override fun onEvent(event: Event) = Log.info("userreport event: ${event.name}")

    companion object {
        @JvmStatic
        fun create(context: Context, configuration: HttpAnalyticsConfiguration?, consent: PrivacyPolicyConsentInterface?): UserReportAnalyticsEventLogger =
            UserReportAnalyticsEventLogger()
    }
}
