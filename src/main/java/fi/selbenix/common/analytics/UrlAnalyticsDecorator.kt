package fi.selbenix.common.analytics

/** Adds analytics parameters (e.g. campaign tags) to a URL the app opens. */
fun interface UrlAnalyticsDecorator {
    /** The decorated URL, or null to open [url] as it is. */
    fun decorateUrl(url: String): String?
}
