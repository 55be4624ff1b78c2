/*
 * Requests media, speech-content audio focus and turns focus changes and phone call states into
 * Listener calls. A grant from requestAudioFocus starts call listening and reports onDidGetFocus;
 * abandonAudioFocus releases focus and stops listening. The callState field joins both sources: a
 * focus gain gives canPlay only while it is idle, and a call ending reports a gain by itself.
 */
package fi.selbenix.common.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

/**
 * Holds audio focus for a player and tells [listener] when it is lost and regained. Phone calls
 * are reported too when the app may read the call state (READ_PHONE_STATE). Use on the main thread.
 */
class AudioPlayerFocusManager(context: Context, private val listener: Listener) {
    interface Listener {
        /** Focus was granted on request. */
        fun onDidGetFocus()

        /** Focus came back after a loss; [canPlay] is false while a call is still going on. */
        fun onDidGainFocus(canPlay: Boolean)

        /**
         * Also called for ringing and off-hook call states, even though focus itself may still be
         * held.
         */
        fun onDidLoseFocus(reason: LossReason)
    }

    enum class LossReason {
        /** Lost for good (another player took over). */
        FOCUS,

        /** Lost for a moment (e.g. a navigation prompt). */
        FOCUS_TRANSIENT,
        PHONE_RING,
        PHONE_OFFHOOK,
    }

    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    /**
     * Reset to idle when call listening stops, so a stale call state cannot make a later focus
     * gain report canPlay false.
     */
    private var callState = TelephonyManager.CALL_STATE_IDLE
    /**
     * Keeps listenToCalls from registering or unregistering twice.
     */
    private var listeningToCalls = false

    /**
     * The same request object is passed to abandonAudioFocusRequest, so one instance serves both
     * calls.
     */
    private val focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener(::onAudioFocusChange)
        .build()

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) = onCallState(state)
    }

    /** True when focus is granted; the player may then start. */
    fun requestAudioFocus(): Boolean {
        val granted = AudioManagerCompat.requestAudioFocus(audioManager, focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) {
            listenToCalls(true)
            listener.onDidGetFocus()
        }
        return granted
    }

    fun abandonAudioFocus() {
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
        listenToCalls(false)
    }

    private fun onAudioFocusChange(change: Int) {
        when (change) {
            // E.g. focus returns while callState is OFFHOOK: canPlay is false, and the later IDLE
            // in onCallState reports onDidGainFocus(true).
            AudioManager.AUDIOFOCUS_GAIN -> listener.onDidGainFocus(callState == TelephonyManager.CALL_STATE_IDLE)
            AudioManager.AUDIOFOCUS_LOSS -> listener.onDidLoseFocus(LossReason.FOCUS)
            // Ducking losses count as transient; other change codes are ignored.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)
        }
    }

    private fun onCallState(state: Int) {
        val previous = callState
        callState = state
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> listener.onDidLoseFocus(LossReason.PHONE_RING)
            TelephonyManager.CALL_STATE_OFFHOOK -> listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
            // Only a move from ringing or off-hook to idle reports a gain; an IDLE after IDLE
            // reports nothing.
            TelephonyManager.CALL_STATE_IDLE -> if (previous != TelephonyManager.CALL_STATE_IDLE) listener.onDidGainFocus(true)
        }
    }

    @Suppress("DEPRECATION")
    private fun listenToCalls(listen: Boolean) {
        val telephonyManager = telephonyManager ?: return
        if (listen == listeningToCalls) return
        // Without permission nothing is registered and listeningToCalls stays false, so the next
        // grant tries again.
        if (listen && !mayReadCallState()) return
        try {
            telephonyManager.listen(phoneStateListener, if (listen) PhoneStateListener.LISTEN_CALL_STATE else PhoneStateListener.LISTEN_NONE)
            listeningToCalls = listen
            if (!listen) callState = TelephonyManager.CALL_STATE_IDLE
        } catch (e: SecurityException) {
            // A refused registration is only logged; listeningToCalls and callState keep their
            // values.
            fi.selbenix.common.Log.warn(e)
        }
    }

    /**
     * Below API 31 (S) no permission check is made; from S on READ_PHONE_STATE must be granted.
     */
    private fun mayReadCallState(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
}
