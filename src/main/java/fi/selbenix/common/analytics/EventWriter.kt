package fi.selbenix.common.analytics

/** Takes analytics events to log. */
interface EventWriter {
    fun write(event: Event)
}
