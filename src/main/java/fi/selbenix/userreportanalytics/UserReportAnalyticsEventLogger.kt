// Stand-in: the UserReport analytics module is not part of this build (Dependencies.has* is false), so
// nothing creates this logger; create() says so if it is ever called.
package fi.selbenix.userreportanalytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class UserReportAnalyticsEventLogger private constructor() : LibraryEventLogger {
    override fun onEvent(event: Event) = Unit

    companion object {
        @JvmStatic
        fun create(context: Context, configuration: HttpAnalyticsConfiguration?, consent: PrivacyPolicyConsentInterface?): UserReportAnalyticsEventLogger =
            throw UnsupportedOperationException("The UserReport analytics module is not in this build")
    }
}
