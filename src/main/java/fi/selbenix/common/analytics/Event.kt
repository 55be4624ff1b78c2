package fi.selbenix.common.analytics

import java.util.Date

/**
 * An analytics event: a name such as "Did open book category", attributes by name, and the time
 * it was created. Attribute values are strings, numbers, booleans, lists and maps of these.
 */
class Event(
    val name: String,
    val attributes: MutableMap<String, Any> = LinkedHashMap(),
    val timestamp: Date = Date(),
) {
    /** Sets the attribute [key], or removes it when [value] is null. */
    fun setAttribute(key: String, value: Any?) {
        synchronized(attributes) {
            if (value == null) attributes.remove(key) else attributes[key] = value
        }
    }

    /** A copy of this event (same name and time) with the attribute [key] set to [value]. */
    fun withAttribute(key: String, value: Any?): Event =
        Event(name, synchronized(attributes) { LinkedHashMap(attributes) }, timestamp)
            .also { it.setAttribute(key, value) }

    override fun toString(): String = "Event(name=$name, attributes=$attributes, timestamp=$timestamp)"

    companion object {
        /** A new event named [name], timed now, without attributes. */
        @JvmStatic
        fun create(name: String): Event = Event(name)
    }
}
