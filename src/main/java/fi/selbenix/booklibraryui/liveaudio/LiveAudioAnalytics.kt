/*
 * Turns LiveAudioPlayer state updates into analytics events on a shared flow: a start event when
 * playback begins, progress and end events when it stops or switches stream, and a progress event
 * every 30 seconds while playing. stateUpdate compares each state with the one before it and keeps
 * a single heartbeat loop running on a handler. The loop and stateUpdate both write
 * latestHeartbeat without locking.
 */
package fi.selbenix.booklibraryui.liveaudio

import android.os.SystemClock
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.utils.AndroidVersionUtils
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class LiveAudioAnalytics(private val clock: () -> Long = { SystemClock.uptimeMillis() } ) {
    private val heartbeat = 30.seconds.inWholeMilliseconds
    private val heartbeatHandler = AndroidVersionUtils.currentLooperHandler()
    // Start of the current heartbeat interval; progress events report the seconds since it, not a
    // running total.
    private var latestHeartbeat = 0L
    private var latestState: LiveAudioPlayer.State? = null

    // With no subscriber, emissions are dropped; a slow subscriber loses the oldest of ten
    // buffered events, so tryEmit never fails.
    private val _analyticsEvents = MutableSharedFlow<Event>(
        replay = 0,
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val analyticsEvents = _analyticsEvents.asSharedFlow()

    private fun baseEvent(
        name: String,
        stateMetadata: LiveAudioPlayer.State.Metadata
    ): Event {
        return Event.create(name).apply {
            setAttribute("StreamAudioUrl", stateMetadata.audioMetadata.url)
            setAttribute("StreamAudioTitle", stateMetadata.audioMetadata.title)
            stateMetadata.audioMetadata.subtitle?.let {
                setAttribute("StreamAudioSubtitle", it)
            }
            stateMetadata.duration?.let {
                setAttribute(
                    "StreamAudioDurationSeconds",
                    it.milliseconds.inWholeSeconds
                )
            }
        }
    }

    private fun sendEndEvent(metadata: LiveAudioPlayer.State.Metadata) {
        Log.verbose { metadata.toString() }
        val event = baseEvent("Did end stream audio", metadata)
        _analyticsEvents.tryEmit(event)
    }

    private fun sendProgressEvent(metadata: LiveAudioPlayer.State.Metadata) {
        // Whole seconds since the interval began, truncated: 45,700 minus 15,000 ms gives 30.
        // Anything under one second, such as a stop 900 ms after a restart, sends nothing.
        val secondsElapsed = (clock() - latestHeartbeat).milliseconds.inWholeSeconds
        if (secondsElapsed < 1) return
        Log.verbose { "progress: $secondsElapsed, $metadata" }
        val event = baseEvent("Did progress stream audio", metadata)
        event.setAttribute("StreamAudioProgressSeconds", secondsElapsed)
        _analyticsEvents.tryEmit(event)
    }

    private fun sendStartEvent(metadata: LiveAudioPlayer.State.Metadata) {
        Log.verbose { metadata.toString() }
        val event = baseEvent("Did start stream audio", metadata)
        _analyticsEvents.tryEmit(event)
    }

    private fun startHeartbeat(stateMetadata: LiveAudioPlayer.State.Metadata) {
        latestHeartbeat = clock()
        // Each run reports its interval, then restarts and resets latestHeartbeat, so each
        // progress event covers about 30 seconds.
        heartbeatHandler.postDelayed(object : Runnable {
            override fun run() {
                sendProgressEvent(stateMetadata)
                startHeartbeat(stateMetadata)
            }
        }, heartbeat)
    }

    fun stateUpdate(state: LiveAudioPlayer.State) {
        val previousState = latestState
        latestState = state
        // True on the first update too, since a null previous state never equals the new stream's
        // metadata.
        val isNewSession = previousState?.metadata?.audioMetadata != state.metadata.audioMetadata

        val isPlaying = state is LiveAudioPlayer.State.Playing
        val wasPlaying = previousState is LiveAudioPlayer.State.Playing
        // A pending heartbeat is cancelled on every update except a Playing update for the same
        // stream, so only one loop runs; it restarts below while playing.
        val keepsHeartbeat = isPlaying && wasPlaying && !isNewSession
        if (!keepsHeartbeat) heartbeatHandler.removeCallbacksAndMessages(null)

        // Switching streams while playing closes the old stream with its final progress and end
        // events, then starts the new one; updates that neither start nor stop playback send
        // nothing.
        if (isPlaying && wasPlaying && isNewSession) {
            Log.debug { "first" }
            val _previousState = previousState as LiveAudioPlayer.State.Playing
            sendProgressEvent(_previousState.metadata)
            sendEndEvent(_previousState.metadata)

            sendStartEvent((state as LiveAudioPlayer.State.Playing).metadata)
        } else if (isPlaying && !wasPlaying) {
            Log.debug { "second" }
            sendStartEvent((state as LiveAudioPlayer.State.Playing).metadata)
        } else if (!isPlaying && wasPlaying) {
            Log.debug { "third" }
            // Stopping reports against the new state's metadata, with progress measured from the
            // last heartbeat start.
            sendProgressEvent(state.metadata)
            sendEndEvent(state.metadata)
        }

        // Restarting here also resets the interval, so a Playing update for the same stream keeps
        // the running heartbeat instead.
        if (isPlaying && !keepsHeartbeat) startHeartbeat((state as LiveAudioPlayer.State.Playing).metadata)
    }
}
