/*
 * Builds the list of analytics event loggers the library reports to. createLoggers first creates
 * and starts an HTTP logger. It then appends loggers named in two string-array resources, followed
 * by loggers named by the external section of the HTTP analytics configuration, so the list runs
 * HTTP, default, additional, then external. A logger that can't be created is logged and skipped,
 * and the rest are still added. createActivityLoggersCreator is a separate entry point that only
 * packages the configuration and consent provider into an ActivityLoggersCreator.
 */
@file:JvmName("LibraryEventLoggersCreator")

package fi.selbenix.maggio.library.event

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.ExternalValueProvider
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.parsely.ParselyEventLogger
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger

internal fun createLoggers(
    context: Context,
    appSetInfo: AppSetInfo?,
    httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    downloadQueue: IUrlDownloadQueue,
    userAgent: String,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    appInstallIdentifier: AppInstallIdentifier,
    sharedStateStorage: SharedStateStorage,
    advertisingIdentifier: () -> String? = { null },
): Triple<MutableList<LibraryEventLogger>, HttpEventLogger, HttpEventLogger> {
    // Default http and additional loggers
    val loggers = mutableListOf<LibraryEventLogger>()
    // The HTTP logger is created and started before anything else, so in any returned list it sits
    // at index 0.
    val httpEventLogger =
        createHttpEventLogger(
            context,
            appSetInfo,
            httpAnalyticsConfiguration,
            downloadQueue,
            userAgent,
            privacyPolicyConsentProvider,
            appInstallIdentifier,
            sharedStateStorage,
            advertisingIdentifier,
        )
    loggers.add(httpEventLogger)

    // Entries from the default array are added before those from the additional array, so they
    // come earlier in the list.
    addDefaultLoggers(context, loggers)
    addAdditionalLoggers(context, loggers)

    // External loggers
    addExternalLoggers(context, loggers, httpAnalyticsConfiguration, privacyPolicyConsentProvider)

    // The same HTTP logger instance appears in the list and in both the second and third positions
    // of the triple.
    return Triple(loggers, httpEventLogger, httpEventLogger)
}

private fun addDefaultLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>,
) {
    addLoggers(context, loggers, R.array.m_config_default_event_loggers)
}

private fun addAdditionalLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>,
) {
    addLoggers(context, loggers, R.array.m_config_additional_event_loggers)
}

/**
 * Each string in the array resource is treated as a fully qualified class name, loaded with
 * Class.forName and passed to initializeEventLogger, and a null result adds nothing. For example,
 * if the second of three names has no class, the first and third are added and a
 * ClassNotFoundException is logged for the second.
 */
private fun addLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>,
    loggersConfiguration: Int,
) {
    context
        .resources
        .getStringArray(loggersConfiguration)
        .forEach { loggerName ->
            try {
                initializeEventLogger(context, Class.forName(loggerName))?.let { eventLogger ->
                    loggers.add(eventLogger)
                }
            } catch (exception: Exception) {
                // Catching per entry stops one bad name from ending the loop.
                Log.error(exception)
            }
        }
}

/**
 * Adds one logger for each recognised key of the configuration's external map: "firebase",
 * "userreport" or "parsely". Other keys are ignored, and a null configuration or map adds nothing.
 * Each branch also needs its Dependencies flag, and any exception becomes a log line so later keys
 * still run. The Firebase and UserReport factories receive the consent value read once at this
 * point, not the provider.
 */
internal fun addExternalLoggers(
    context: Context,
    loggers: MutableList<LibraryEventLogger>,
    httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
) {
    httpAnalyticsConfiguration?.external?.keys?.forEach { externalLoggerType ->
        when (externalLoggerType) {
            "firebase" ->
                try {
                    if (Dependencies.hasFirebaseAnalytics) {
                        val logger =
                            FirebaseAnalyticsEventLogger.create(
                                context,
                                httpAnalyticsConfiguration,
                                privacyPolicyConsentProvider(),
                            )
                        // Each external logger has onCreate called before it is added, just as the
                        // HTTP logger is started inside createHttpEventLogger.
                        logger.onCreate(context)
                        loggers.add(logger)
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create FirebaseAnalyticsEventLogger: " + exception.localizedMessage)
                }
            "userreport" ->
                try {
                    if (Dependencies.hasUserReportAnalytics) {
                        // When create returns null, nothing is started or added, and no log line
                        // is written.
                        UserReportAnalyticsEventLogger.create(
                            context,
                            httpAnalyticsConfiguration,
                            privacyPolicyConsentProvider(),
                        )?.apply {
                            onCreate(context)
                            loggers.add(this)
                        }
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create UserReportAnalyticsEventLogger: " + exception.localizedMessage)
                }
            "parsely" ->
                try {
                    if (Dependencies.hasParsely) {
                        val logger = ParselyEventLogger.create(context, httpAnalyticsConfiguration)
                        // Unlike the UserReport branch, a null result here is logged.
                        if (logger != null) {
                            logger.onCreate(context)
                            loggers.add(logger)
                        } else {
                            Log.error("ParselyEventLogger.create couldn't create an instance")
                        }
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create ParselyEventLogger: " + exception.localizedMessage)
                }
        }
    }
}

private fun createHttpEventLogger(
    context: Context,
    appSetInfo: AppSetInfo?,
    httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    downloadQueue: IUrlDownloadQueue,
    userAgent: String,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    appInstallIdentifier: AppInstallIdentifier,
    sharedStateStorage: SharedStateStorage,
    advertisingIdentifier: () -> String?,
): HttpEventLogger {
    // Reads a saved push token from the legacy preferences. If none is stored, the literal
    // "unknown" is passed on instead.
    val pushInstanceToken =
        AndroidVersionUtils
            .legacyPreferences(context)
            .getString("push_instance_token", "unknown")

    // Consent is wrapped in a new lambda rather than read now, so the value provider can ask for
    // it later. The app set identifier is null when no AppSetInfo was given.
    val externalValueProviderValues =
        ExternalValueProvider.Values(
            appSetInfo?.identifier,
            { privacyPolicyConsentProvider() },
            pushInstanceToken,
            appInstallIdentifier,
            advertisingIdentifier,
        )
    return HttpEventLogger(
        httpAnalyticsConfiguration,
        downloadQueue,
        userAgent,
        sharedStateStorage,
        ExternalValueProviderImpl.with(
            externalValueProviderValues,
        ),
    ).apply {
        // Started here, so callers receive a logger that has already had onCreate.
        onCreate(context)
    }
}

/**
 * Only builds an ActivityLoggersCreator from the two arguments; this call creates no loggers.
 */
public fun createActivityLoggersCreator(
    httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
): ActivityLoggersCreator =
    ActivityLoggersCreator(
        httpAnalyticsConfiguration,
        privacyPolicyConsentProvider,
    )
