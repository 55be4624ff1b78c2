package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the player's analytics events through the ad service's analytics (namespace "audiobook",
 * e.g. "audiobook/playbackStartedEvent"), where listening that is paid for per use is counted.
 */
class BillingAnalyticsLogger(private val adManager: AdManager) : PlayerAnalyticsEventReceiver.Listener {
    override fun onPlayerAnalyticsEvent(event: String, guid: String, trackGuid: String?, position: Int) {
        try {
            val attributes = JSONObject()
            attributes.put("guid", guid)
            trackGuid?.let { attributes.put("trackGuid", it) }
            attributes.put("position", position)
            InternalAccessor.addAnalyticsEventInternal(adManager, "audiobook", JSONArray().put("audiobook").put(event), attributes)
        } catch (e: Exception) {
            Log.error("Cannot log player analytics event", e)
        }
    }
}
