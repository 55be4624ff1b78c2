package fi.selbenix.maggio.library

/**
 * The optional analytics modules this build bundles: all three, as the stand-ins of stubs/ (see
 * README), so the config's external loggers of these types are made.
 */
object Dependencies {
    const val hasFirebaseAnalytics = true
    const val hasUserReportAnalytics = true
    const val hasParsely = true
}
