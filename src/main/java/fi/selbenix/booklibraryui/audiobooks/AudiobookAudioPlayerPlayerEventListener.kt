/*
 * Receives media3 player callbacks and passes the ones that matter on to the AudiobookAudioPlayer
 * it was built with. Playback state changes set the player's buffering flag, trigger state reports
 * and signal the end of playback. Player errors release the current wrapper, clear
 * audioPlayer.mediaPlayer, keep the last known position in playbackPositionOnError and report a
 * permanent error to the player's listener. Every other callback is a no-op.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.support.v4.media.session.PlaybackStateCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.exoplayer.ExoTimeoutException
import fi.selbenix.common.Log

@Suppress("EmptyFunctionBlock")
class AudiobookAudioPlayerPlayerEventListener(private val audioPlayer: AudiobookAudioPlayer) : Player.Listener {
	/**
	 * The empty overrides below satisfy the listener interface; only onPlaybackStateChanged and
	 * onPlayerError act.
	 */
	override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
	override fun onAudioSessionIdChanged(audioSessionId: Int) {}
	override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
	override fun onCues(cueGroup: CueGroup) {}
	override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
	override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
	override fun onEvents(player: Player, events: Player.Events) {}
	override fun onIsLoadingChanged(isLoading: Boolean) {}
	override fun onLoadingChanged(isLoading: Boolean) {}
	override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
	override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
	override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
	override fun onMetadata(metadata: Metadata) {}
	override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
	override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
	override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
	override fun onPlayerErrorChanged(error: PlaybackException?) {}
	override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
	override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
	override fun onRenderedFirstFrame() {}
	override fun onRepeatModeChanged(repeatMode: Int) {}
	override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
	override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
	override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
	override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
	override fun onSurfaceSizeChanged(width: Int, height: Int) {}
	override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
	override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
	override fun onTracksChanged(tracks: Tracks) {}
	override fun onVideoSizeChanged(videoSize: VideoSize) {}
	override fun onVolumeChanged(volume: Float) {}
	override fun onPositionDiscontinuity(reason: Int) {}

	override fun onPositionDiscontinuity(
		oldPosition: Player.PositionInfo,
		newPosition: Player.PositionInfo,
		reason: Int
	) {}

	override fun onCues(cues: MutableList<Cue>) {}

	override fun onIsPlayingChanged(isPlaying: Boolean) {}

	/**
	 * BUFFERING marks buffering and not playing. READY clears buffering with the wrapper's current
	 * playing flag, then sends state info. ENDED hands off to onPlaybackEnded. IDLE only logs.
	 */
	override fun onPlaybackStateChanged(state: Int) {
		when (state) {
			Player.STATE_BUFFERING -> {
				audioPlayer.handleBuffering(true, false)
			}
			Player.STATE_READY -> {
				// With no wrapper, or a null value inside it, this counts as not playing.
				val isPlaying = audioPlayer.mediaPlayer?.value?.isPlaying ?: false
				audioPlayer.handleBuffering(false, isPlaying)
				audioPlayer.sendPlaybackStateInfo()
			}
			Player.STATE_ENDED -> {
				audioPlayer.onPlaybackEnded()
			}
			Player.STATE_IDLE -> {
				Log.debug { "Player is idle" }
			}
		}
	}

	/**
	 * Logs the error and skips release timeouts. Otherwise it snapshots state from the live
	 * wrapper, releases that wrapper, drops it and reports the error.
	 */
	override fun onPlayerError(error: PlaybackException) {
		Log.error(error)

		// Timeouts while releasing the player are ignored
		if (error.cause is ExoTimeoutException) {
			val exoErrorType = (error.cause as ExoTimeoutException).timeoutOperation
			if (exoErrorType == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) return
		}

		// The snapshot gets its state overridden to STATE_ERROR. Because apply is not a safe call,
		// the wrapper is released even when the snapshot is null.
		val playbackState = audioPlayer.mediaPlayer?.value?.let { mediaPlayerWrapper ->
			try {
				audioPlayer.playbackStateInfo(mediaPlayerWrapper)
			} catch (e: Throwable) {
				Log.warn(e)
				null
			} ?.copy(state = PlaybackStateCompat.STATE_ERROR)
				.apply { mediaPlayerWrapper.release(false) }
		}

		// Null when there was no wrapper or the snapshot failed.
		audioPlayer.playbackPositionOnError = playbackState?.position
		audioPlayer.mediaPlayer = null

		val cause = error.cause

		// Reports the underlying cause when present, otherwise the exception itself. HTTP data
		// source failures add a "Data spec" entry holding the request's data spec text; other
		// errors pass null extras.
		audioPlayer.listener?.onPermanentPlayerError(
			cause ?: error,
			playbackState,
			AudiobookAudioPlayer.ErrorSource.PLAYER,
			if (cause is HttpDataSourceException) {
				hashMapOf(Pair("Data spec", cause.dataSpec.toString()))
			} else null
		)
	}
}
