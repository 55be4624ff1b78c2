package fi.selbenix.booklibraryui.audiobooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Receives the player analytics events that [PlayerAnalyticsEventBroadcaster] sends within the app
 * and hands each to [listener].
 */
class PlayerAnalyticsEventReceiver(private val listener: Listener) : BroadcastReceiver() {
    interface Listener {
        /**
         * [event] is the event's name (e.g. "playbackStartedEvent", "trackPlaybackProgressEvent"),
         * [guid] the track's guid when the event has one, else the item's; [position] in seconds.
         */
        fun onPlayerAnalyticsEvent(event: String, guid: String, trackGuid: String?, position: Int)
    }

    fun register(context: Context) {
        val filter = IntentFilter()
        EVENTS.forEach { filter.addAction(PREFIX + it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val event = intent.action?.removePrefix(PREFIX) ?: return
        val guid = intent.getStringExtra(PREFIX + "guid") ?: return
        listener.onPlayerAnalyticsEvent(
            event,
            guid,
            intent.getStringExtra(PREFIX + "trackGuid"),
            intent.getIntExtra(PREFIX + "position", 0),
        )
    }

    private companion object {
        const val PREFIX = "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver."
        val EVENTS = listOf(
            "playbackStartedEvent",
            "playbackProgressEvent",
            "playbackEndedEvent",
            "trackPlaybackStartedEvent",
            "trackPlaybackProgressEvent",
            "trackPlaybackEndedEvent",
        )
    }
}
