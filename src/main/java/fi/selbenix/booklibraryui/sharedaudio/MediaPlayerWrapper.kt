/*
 * Guards every ExoPlayer call with a try/catch. On any exception it logs the error, drops its
 * player reference and reports the error asynchronously to the owner. After a failure or release,
 * the reference is null, so calls do nothing and getters return -1, false or null.
 */
package fi.selbenix.booklibraryui.sharedaudio

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class MediaPlayerWrapper(
    mediaPlayer: ExoPlayer?,
    private val errorCallback: (exception: Exception) -> Unit
) {
    /**
     * Set to null only by an error or a successful release; it cannot be reassigned from outside.
     */
    var mediaPlayer: ExoPlayer? = mediaPlayer
        private set

    /**
     * Shared by every member's catch block.
     */
    private fun postErrorCallback(cause: Exception) {
        Log.error(cause)
        mediaPlayer = null

        // Posting with zero delay runs the callback on a later turn of the current looper, after
        // the failing call has returned its fallback value.
        AndroidVersionUtils.currentLooperHandler().postDelayed(delayMillis = 0L) {
            errorCallback(cause)
        }
    }

    /**
     * Returns -1 when there is no player or the call fails; the Long from ExoPlayer is truncated
     * to Int.
     */
    val currentPosition: Int get() {
        return try {
            mediaPlayer?.currentPosition?.toInt() ?: -1
        } catch (cause: Exception) {
            postErrorCallback(cause)
            -1
        }
    }

    val duration: Int get() {
        return try {
            mediaPlayer?.duration?.toInt() ?: -1
        } catch (cause: Exception) {
            postErrorCallback(cause)
            -1
        }
    }

    var playbackParams: PlaybackParameters?
        get() {
            return try {
                mediaPlayer?.playbackParameters
            } catch (cause: Exception) {
                postErrorCallback(cause)
                null
            }
        }
        set(params) {
            // A null value is only logged and leaves the player's parameters unchanged.
            try {
                when (params) {
                    null -> Log.warn { "No params given" }
                    else -> mediaPlayer?.setPlaybackParameters(params)
                }
            } catch (cause: Exception) {
                postErrorCallback(cause)
            }
        }

    val isPlaying: Boolean
        get() {
            return try {
                mediaPlayer?.isPlaying ?: false
            } catch (cause: Exception) {
                postErrorCallback(cause)
                false
            }
        }

    fun pause() {
        try {
            mediaPlayer?.pause()
        } catch (cause: Exception) {
            postErrorCallback(cause)
        }
    }

    /**
     * Stops first if playing, then releases and clears the reference. With reportAutomatically
     * false, an exception is swallowed with no log or callback, and the reference is not cleared.
     */
    fun release(reportAutomatically: Boolean = true) {
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
            }
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (cause: Exception) {
            if (reportAutomatically) {
                postErrorCallback(cause)
            }
        }
    }

    /**
     * Seeks within the current media item only, keeping its index and changing just the position.
     */
    fun seekTo(timeMillis: Int) {
        try {
            mediaPlayer?.let {
                it.seekTo(it.currentMediaItemIndex, timeMillis.toLong())
            }
        } catch (cause: Exception) {
            postErrorCallback(cause)
        }
    }

    fun start() {
        try {
            mediaPlayer?.play()
        } catch (cause: Exception) {
            postErrorCallback(cause)
        }
    }

    fun stop() {
        try {
            mediaPlayer?.stop()
        } catch (cause: Exception) {
            postErrorCallback(cause)
        }
    }
}
