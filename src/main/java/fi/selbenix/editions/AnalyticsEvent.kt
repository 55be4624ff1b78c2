package fi.selbenix.editions

/** An analytics event of the edition reader: its [name] (one of [AnalyticsEventId]) and parameters. */
data class AnalyticsEvent(
    val name: String,
    val parameters: Map<String, Any?>,
)

/** The names of the edition reader's analytics events. */
object AnalyticsEventId {
    const val EVENT_DID_NAVIGATE_TO_PAGE = "DidNavigateToPage"
    const val EVENT_DID_DESTROY_READING_ACTIVITY = "DidDestroyReadingActivity"
}

/** Receives the edition reader's analytics events. */
fun interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
