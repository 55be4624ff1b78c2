package fi.selbenix.ads

import org.json.JSONArray
import org.json.JSONObject

/** Calls into [AdManager] that are not part of its public API. */
object InternalAccessor {
    /**
     * Logs an analytics event through the ad service. [eventId] holds the parts of the event name
     * (["edition", "page", "display"] is "edition/page/display"); [namespace] tells who sent it.
     */
    @JvmStatic
    fun addAnalyticsEventInternal(adManager: AdManager, namespace: String, eventId: JSONArray, attributes: JSONObject) {
        adManager.addAnalyticsEvent(namespace, eventId, attributes)
    }
}
