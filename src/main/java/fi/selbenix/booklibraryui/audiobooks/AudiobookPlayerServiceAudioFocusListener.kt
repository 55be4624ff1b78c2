/*
 * Pauses and resumes the audiobook player service as audio focus is lost and regained. Two fields
 * carry state between callbacks: focusLossReason, which is null while focus is held, and
 * resumeOnFocusRegain, which is set on a temporary loss if playback was running. A later grant
 * that can play clears the loss and calls play, keeping the flag until play succeeds.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.common.Log
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.rx.success

class AudiobookPlayerServiceAudioFocusListener(private val service: AudiobookPlayerService) : AudioPlayerFocusManager.Listener {

    /**
     * Set only after a loss is handled, so further losses are ignored until a grant or
     * onDidGetFocus clears it.
     */
    private var focusLossReason: AudioPlayerFocusManager.LossReason? = null
    private var resumeOnFocusRegain = false

    private val hasFocus: Boolean
        get() = focusLossReason == null

    override fun onDidGetFocus() {
        Log.debug { "Did get focus" }
        // Drops any pending resume as well as the recorded loss.
        resumeOnFocusRegain = false
        focusLossReason = null
    }

    override fun onDidGainFocus(canPlay: Boolean) {
        Log.debug { "Focus granted: $canPlay" }
        // A grant that cannot play changes nothing.
        if (!canPlay) {
            Log.debug { "Cannot play." }
            return
        }

        focusLossReason = null
        Log.debug { "Will try to resume: $resumeOnFocusRegain" }
        if (resumeOnFocusRegain) {
            // If play returns false the flag stays set, so the next grant tries again.
            if (service.play()) {
                resumeOnFocusRegain = false
            }
        }
    }

    override fun onDidLoseFocus(reason: AudioPlayerFocusManager.LossReason) {
        Log.debug { reason.toString() }
        if (!hasFocus) {
            Log.debug { "Not handling focus loss when we already don't have focus" }
            return
        }

        when (reason) {
            AudioPlayerFocusManager.LossReason.FOCUS -> {
                // A permanent loss cancels any pending resume.
                resumeOnFocusRegain = false
                service.pause(true)
            }
            AudioPlayerFocusManager.LossReason.FOCUS_TRANSIENT,
            AudioPlayerFocusManager.LossReason.PHONE_RING,
            AudioPlayerFocusManager.LossReason.PHONE_OFFHOOK -> {
                service.playbackStateInfo().success { info: AudiobookAudioPlayer.PlaybackStateInfo ->
                    // Resume after the interruption only if playback was running when it began
                    resumeOnFocusRegain = info.state == PlaybackStateCompat.STATE_PLAYING
                    Unit
                }
                service.pause(false)
            }
        }
        focusLossReason = reason
    }

}
