package fi.selbenix.booklibraryui.sharedaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Reports "audio becoming noisy" (headphones unplugged, Bluetooth audio disconnected) while
 * registered, so the player can pause instead of playing through the speaker.
 */
class BecomingNoisyReceiver(private val context: Context) {
    private val _didReceiveBroadcast = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val didReceiveBroadcast: SharedFlow<Unit> = _didReceiveBroadcast.asSharedFlow()

    private var isRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                _didReceiveBroadcast.tryEmit(Unit)
            }
        }
    }

    /** Registering again while registered does nothing. */
    fun register() {
        if (isRegistered) return
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        isRegistered = true
    }

    /** Unregistering while not registered does nothing. */
    fun unregister() {
        if (!isRegistered) return
        context.unregisterReceiver(receiver)
        isRegistered = false
    }
}
