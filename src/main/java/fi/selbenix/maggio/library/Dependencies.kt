package fi.selbenix.maggio.library

/**
 * The optional analytics modules this build bundles. This build bundles none of them: their
 * classes here are stand-ins (see README), so the config's external loggers of these types are
 * skipped.
 */
object Dependencies {
    const val hasFirebaseAnalytics = false
    const val hasUserReportAnalytics = false
    const val hasParsely = false
}
