/*
 * Streams one audio URL through a Media3 ExoPlayer and exposes player snapshots and playback
 * errors as hot flows. prepareForPlayback discards any previous player, builds a new one for the
 * metadata's URL, and stores both the player and the metadata. The other controls act on that
 * stored pair and do nothing while no player exists. A listener attached to each new player turns
 * its callbacks into PlaybackState snapshots built by playbackState(). Seeking and skipping are
 * ignored when the metadata is marked live.
 */
package fi.selbenix.booklibraryui.liveaudio

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import fi.selbenix.booklibraryui.liveaudio.LiveAudioMediaPlayerKt.SKIP_DURATION
import fi.selbenix.booklibraryui.sharedaudio.MediaPlayerWrapper
import fi.selbenix.booklibraryui.sharedaudio.loadControl
import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class LiveAudioMediaPlayer(
    private val context: Context,
) {
    /**
     * state holds a PlaybackStateCompat constant rather than a Media3 player state, and speed is 0
     * whenever the player is not playing.
     */
    data class PlaybackState(
        val position: Int,
        val duration: Int,
        val state: Int,
        val speed: Float,
        val metadata: LiveAudioMetadata,
    )

    /**
     * tryEmit never suspends here: once 10 values wait for a slow collector the oldest is dropped,
     * and values emitted while nobody collects are lost because there is no replay.
     */
    private val _playbackStateUpdates = MutableSharedFlow<PlaybackState>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val playbackStateUpdates: SharedFlow<PlaybackState> = _playbackStateUpdates.asSharedFlow()

    private val _errors = MutableSharedFlow<PlaybackException>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val errors: SharedFlow<PlaybackException> = _errors.asSharedFlow()

    /**
     * Kept across stop(); play() rebuilds the player from it when the current one is idle or
     * ended.
     */
    private var metadata: LiveAudioMetadata? = null
    private var player: MediaPlayerWrapper? = null

    /**
     * Handed to each MediaPlayerWrapper built in prepareForPlayback; it only logs.
     */
    private val errorCallback: (e: Exception) -> Unit = { e ->
        Log.error(e)
    }

    /**
     * Each callback ignores its argument and re-reads the whole snapshot through playbackState(),
     * so nothing is emitted whenever that returns null.
     */
    private fun playerEventListener(): Player.Listener =
        object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                Log.debug { "" }
                playbackState()?.let { state -> _playbackStateUpdates.tryEmit(state) }
            }

            override fun onPlaybackStateChanged(playerState: Int) {
                Log.debug { "State: $playerState" }
                playbackState()?.let { state -> _playbackStateUpdates.tryEmit(state) }
            }

            // A snapshot is emitted as well as the exception, so state collectors see the player's
            // state after the error without listening to the error flow.
            override fun onPlayerError(error: PlaybackException) {
                Log.error(error)

                playbackState()?.let { state -> _playbackStateUpdates.tryEmit(state) }
                _errors.tryEmit(error)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.debug { "Is playing: $isPlaying" }
                playbackState()?.let { state -> _playbackStateUpdates.tryEmit(state) }
            }
        }

    fun pause() {
        Log.debug { "" }
        player?.pause()
    }

    fun play() {
        Log.debug { "" }
        // -1 stands for no player; it matches neither state, so no rebuild happens and start()
        // below is a no-op.
        val playbackState = player?.mediaPlayer?.playbackState ?: -1
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            metadata?.let { metadata ->
                val currentState = playbackState()
                prepareForPlayback(metadata)
                if (currentState != null && !metadata.isLive && playbackState != Player.STATE_ENDED) {
                    player?.seekTo(currentState.position)
                }
            }
        }
        player?.start()
    }
    /**
     * Returns null without a player or metadata, or when the player reports no state this mapping
     * knows.
     */
    fun playbackState(): PlaybackState? {
        val player = player ?: return null
        val metadata = metadata ?: return null

        val currentPosition = player.currentPosition
        val duration = player.duration

        // Maps the player's states to the media session's
        val playbackState = when (player.mediaPlayer?.playbackState) {
            Player.STATE_IDLE, Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            Player.STATE_READY ->
                if (player.isPlaying) {
                    PlaybackStateCompat.STATE_PLAYING
                } else {
                    // A ready but paused player at position 0 is reported as stopped, not paused.
                    if (player.currentPosition == 0) {
                        PlaybackStateCompat.STATE_STOPPED
                    } else {
                        PlaybackStateCompat.STATE_PAUSED
                    }
                }
            else -> return null
        }

        // Example: READY and playing at speed 1.5 gives 1.5; paused at 4000 gives STATE_PAUSED
        // with speed 0.
        val speed = if (player.isPlaying) {
            player.playbackParams?.speed ?: 0f
        } else {
            0f
        }

        return PlaybackState(currentPosition, duration, playbackState, speed, metadata)
    }

    fun prepareForPlayback(metadata: LiveAudioMetadata) {
        // Stopping first releases any earlier player, so only one built here stays referenced.
        stop()

        this.metadata = metadata

        val userAgent = UserAgent.getUserAgent(context)

        val httpDataSourceFactory =
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
        val defaultDataSourceFactory = DefaultDataSource.Factory(context)

        val mediaSourceFactory = DefaultMediaSourceFactory(defaultDataSourceFactory)

        mediaSourceFactory.setDataSourceFactory(httpDataSourceFactory)

        // WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake while playing, so a stream is not cut
        // off when the screen turns off.
        val player = ExoPlayer.Builder(context)
            .setLoadControl(loadControl())
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        player.addListener(
            playerEventListener()
        )

        player.setMediaItem(
            MediaItem.fromUri(metadata.url)
        )

        player.prepare()

        // Assigned only after prepare(), so until here the controls see no player and do nothing.
        this.player = MediaPlayerWrapper(player, errorCallback)
    }

    /**
     * The position is narrowed to Int for the wrapper; a live stream ignores it.
     */
    fun seekTo(position: Long) {
        Log.debug { "Position: $position" }
        player?.let {
            if (metadata?.isLive == true) {
                return
            }
        }
        player?.seekTo(position.toInt())
    }

    fun setPlaybackSpeed(speed: Float) {
        Log.debug { "Speed: $speed" }
        player?.playbackParams = PlaybackParameters(speed)
    }

    fun skipBackward() {
        Log.debug { "" }
        val player = player ?: return
        if (metadata?.isLive == true) {
            return
        }
        // Moves SKIP_DURATION back from the current position; no bound is applied here, so the
        // result can be below zero.
        player.seekTo(player.currentPosition - SKIP_DURATION.toInt())
    }

    fun skipForward() {
        Log.debug { "" }
        val player = player ?: return
        if (metadata?.isLive == true) {
            return
        }
        player.seekTo(player.currentPosition + SKIP_DURATION.toInt())
    }

    /**
     * Only the player is cleared; metadata stays, so playbackState() returns null until
     * prepareForPlayback runs again.
     */
    fun stop() {
        Log.debug { "" }
        player?.stop()
        player?.release(false)
        player = null
    }
}
