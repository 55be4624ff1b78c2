/*
 * Reports playback analytics as in-process broadcasts through LocalBroadcastManager. Every public
 * method logs the position and passes an action string to sendBroadcast, which builds the intent
 * with an id and the position. The album-level methods accept a null track id and fall back to the
 * content id. The track-level methods take their arguments in the opposite order, and when the
 * track id is null they only log a warning and send nothing.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log

/**
 * Event broadcasts for player analytics events.
 *
 * @param context Context to be used in creating the broadcast.
 * @param guidString Content id associated with the player analytics events.
 */
internal class PlayerAnalyticsEventBroadcaster(context: Context, private val guidString: String) {
    private val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)

    private fun sendBroadcast(position: Int, trackGuid: String?, action: String) {
        val intent = Intent(action)
        // The guid extra is the track id when known and the content id otherwise, so every intent
        // carries some id. For example, a null trackGuid with content id "abc" gives guid "abc"
        // and no trackGuid extra.
        intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.guid", trackGuid ?: guidString)
        // The separate trackGuid extra is added only when a track id exists, and then guid and
        // trackGuid hold the same value.
        if (trackGuid != null) {
            intent.putExtra(
                "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackGuid",
                trackGuid
            )
        }
        intent.putExtra(
            "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.position",
            position
        )
        localBroadcastManager.sendBroadcast(intent)
    }

    fun sendPlaybackEnded(position: Int, trackGuid: String?) {
        Log.debug { "End time: $position" }

        sendBroadcast(position, trackGuid,
            "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackEndedEvent"
        )
    }

    fun sendPlaybackProgress(position: Int, trackGuid: String?) {
        Log.verbose { "Position: $position" }

        sendBroadcast(position, trackGuid,
            "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackProgressEvent"
        )
    }

    fun sendPlaybackStarted(position: Int, trackGuid: String?) {
        Log.debug { "Start time: $position" }

        sendBroadcast(position, trackGuid,
            "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackStartedEvent"
        )
    }

    fun sendTrackPlaybackEnded(trackGuid: String?, position: Int) {
        // When the track id is null, no broadcast is sent, and the warning names the content id
        // instead.
        if (trackGuid == null) {
            Log.warn {
                "No track GUID for album: $guidString"
            }
            return
        } else {
            Log.debug { "End time: $position" }

            sendBroadcast(position, trackGuid,
                "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackEndedEvent"
            )
        }
    }

    fun sendTrackPlaybackProgress(trackGuid: String?, position: Int) {
        if (trackGuid == null) {
            Log.warn {
                "No track GUID for album: $guidString"
            }
            return
        } else {
            Log.verbose { "Position: $position" }

            sendBroadcast(position, trackGuid,
                "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackProgressEvent"
            )
        }
    }

    fun sendTrackPlaybackStarted(trackGuid: String?, position: Int) {
        // Unlike the two track methods above, this branch has no explicit return, but the if/else
        // still sends nothing when the id is null.
        if (trackGuid == null) {
            Log.warn {
                "No track GUID for album: $guidString"
            }
        } else {
            Log.debug { "Start time: $position" }

            sendBroadcast(position, trackGuid,
                "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackStartedEvent"
            )
        }
    }
}
