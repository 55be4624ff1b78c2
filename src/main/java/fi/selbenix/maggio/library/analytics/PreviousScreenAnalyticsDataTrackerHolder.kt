package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * The analytics data of the screens the user moves between (a section front's, an article's): at
 * each move the screen left becomes the previous screen, and the analytics events from then on
 * carry its data as [PREVIOUS_SCREEN] (an external attribute of the event loggers). The section
 * front on screen keeps its own data in [currentSectionFrontAnalyticsData], to which closing an
 * article goes back.
 */
class PreviousScreenAnalyticsDataTracker {
    @Volatile
    var currentSectionFrontAnalyticsData: Map<*, *>? = null
    private var currentScreenAnalyticsData: Map<*, *>? = null

    @Synchronized
    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: Map<*, *>?) {
        currentScreenAnalyticsData?.let { LibraryAnalytics.addExternalAttributes(mapOf(PREVIOUS_SCREEN to it)) }
        currentScreenAnalyticsData = analyticsData
    }

    companion object {
        const val PREVIOUS_SCREEN = "PreviousScreen"
    }
}

/** The app's previous-screen tracker. */
object PreviousScreenAnalyticsDataTrackerHolder {
    private val tracker = PreviousScreenAnalyticsDataTracker()

    fun getTracker(): PreviousScreenAnalyticsDataTracker? = tracker
}
