package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.analytics.AnalyticsContextUpdater

/**
 * Makes the app config's external analytics loggers (its `external` keys) for one library
 * activity; they are made with the activity's context and get the user's context updates.
 */
class ActivityLoggersCreator(
    private val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    private val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
) {
    fun createExternalLoggers(context: Context, analyticsContextUpdater: AnalyticsContextUpdater): List<LibraryEventLogger> {
        val loggers = mutableListOf<LibraryEventLogger>()
        addExternalLoggers(context, loggers, httpAnalyticsConfiguration, privacyPolicyConsentProvider)
        analyticsContextUpdater.setLoggers(loggers)
        return loggers
    }
}
