/*
 * Controls live audio playback from the app side by connecting a MediaBrowserCompat to
 * LiveAudioPlayerService, building a MediaControllerCompat from its session token, and driving
 * playback through transport controls and custom actions. Playback state and metadata arrive
 * separately through a controller callback. They are paired, debounced on the main scope, and
 * republished as State values to analytics and a shared flow, while session error events go to an
 * Rx subject. startPlayback must await the browser connection first, because transport calls are
 * skipped while the controller is still null. The chosen playback speed is kept as an ordinal in
 * legacy preferences.
 */
package fi.selbenix.booklibraryui.liveaudio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.booklibraryui.audiobooks.PlaybackSpeed
import fi.selbenix.booklibraryui.audiobooks.PlaybackSpeedProvider
import fi.selbenix.booklibraryui.sharedaudio.BaseAudioPlayer
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.Serializable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

public class LiveAudioPlayer(
    internal val context: Context,
    tokenProvider: TokenProvider,
) : BaseAudioPlayer {

    public companion object {
        /**
         * Assigned in init, so it holds the most recently constructed player. Nothing shown here
         * clears it.
         */
        public var instance: LiveAudioPlayer? = null
            private set
    }

    /**
     * Variants mirror the PlaybackStateCompat states that postState recognises, and Unknown covers
     * any other state value.
     */
    public sealed interface State {
        public val metadata: Metadata

        public data class Playing(
            override val metadata: Metadata,
        ) : State

        public data class Paused(
            override val metadata: Metadata,
        ) : State

        public data class Stopped(
            override val metadata: Metadata,
        ) : State

        public data class Buffering(
            override val metadata: Metadata,
        ) : State

        public data class Unknown(
            override val metadata: Metadata,
        ) : State

        /**
         * position and duration are null for live streams, because postState drops them when
         * audioMetadata.isLive is true.
         */
        public data class Metadata(
            val audioMetadata: LiveAudioMetadata,
            val position: Long?,
            val duration: Long?,
        )
    }

    /**
     * Built from the extras of a "drmerror" session event.
     */
    @kotlinx.serialization.Serializable
    public data class Error(val message: String, val exceptionClassName: String) : Serializable

    public var tokenProvider: TokenProvider = tokenProvider
        private set

    public val metadata: LiveAudioMetadata?
        get() = _metadata

    private val preferences = AndroidVersionUtils.legacyPreferences(context)
    private val analytics: LiveAudioAnalytics = LiveAudioAnalytics()

    /**
     * With spare capacity and DROP_OLDEST, tryEmit in postState always succeeds without
     * suspending. A slow collector loses the oldest states, and a new collector gets no earlier
     * state because there is no replay.
     */
    private val _stateEvents = MutableSharedFlow<State>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val stateEvents: SharedFlow<State> = _stateEvents.asSharedFlow()

    public val analyticsEvents: SharedFlow<Any?> = analytics.analyticsEvents

    /**
     * PublishSubject only reaches subscribers present at emission time, so an intent sent with no
     * subscriber is lost.
     */
    private val openFullScreenPlayerPublisher: PublishSubject<Intent> = PublishSubject.create()
    public val openFullScreenPlayer: Observable<Intent> = openFullScreenPlayerPublisher

    private val errorsPublisher = PublishSubject.create<Error>()
    public val errors: Observable<Error> = errorsPublisher

    /**
     * Last metadata passed to startPlayback, compared there to choose between restarting and
     * resuming.
     */
    private var _metadata: LiveAudioMetadata? = null
    private var mediaController: MediaControllerCompat? = null
    /**
     * One-shot request flag, set by startPlayback and cleared by startPlaybackIfPossible.
     */
    private var shouldStartPlayback: Boolean = false
    private var debouncePostStateJob: Job? = null

    /**
     * Holds the latest state and metadata because the two arrive in separate callbacks, and
     * postState needs both.
     */
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        private var latestState: PlaybackStateCompat? = null
        private var latestMetadata: MediaMetadataCompat? = null

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            latestState = state
            postState(state, latestMetadata)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            latestMetadata = metadata
            postState(latestState, metadata)
        }

        // Only "drmerror" is handled; other session events are ignored.
        override fun onSessionEvent(event: String, extras: Bundle) {
            when (event) {
                "drmerror" -> handleError(extras)
            }
        }
    }

    init {
        instance = this
    }

    public val position: Long?
        get() = mediaController?.playbackState?.position

    public val duration: Long?
        get() = mediaController?.metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)

    public val playbackState: PlaybackStateCompat?
        get() = mediaController?.playbackState

    /**
     * Reads the stored ordinal, falling back to the default speed's ordinal, and uses it as an
     * index into PlaybackSpeedProvider.speeds.
     */
    internal val playbackSpeed: PlaybackSpeed
        get() {
            val defaultSpeed = PlaybackSpeedProvider.default
            val speedIndex =
                preferences.getInt(
                    "RichieAudiobooksPlaybackSpeed",
                    defaultSpeed.ordinal,
                )
            return PlaybackSpeedProvider.speeds[speedIndex]
        }

    private var mediaBrowser: Deferred<Unit>? = null

    /**
     * A stored connection is awaited instead of opening another one. If that earlier attempt
     * failed, a new connection is opened instead.
     */
    private suspend fun ensureMediaBrowser() {
        // isCancelled is also true for a Deferred that completed with an exception, so a failed
        // attempt is skipped and a fresh connection is made. A pending or successful one is
        // awaited and reused.
        mediaBrowser?.takeUnless { it.isCancelled }?.await()?.let { return }

        // The connection callback is created before the MediaBrowserCompat exists, so the browser
        // is handed to it through this holder. The holder is filled right after connect() in the
        // same main-thread block.
        val newMediaBrowserProvider = Ref.ObjectRef<MediaBrowserCompat>()
        val mediaBrowserConnectionJob =
            asyncWithOuterScope(Scopes.main) {
                // suspendCoroutine turns the connection callbacks into a suspension. The
                // controller is built in onConnected before resuming, so it exists once the await
                // returns.
                suspendCoroutine<Unit> { continuation ->
                    val mediaBrowser = MediaBrowserCompat(
                        context,
                        ComponentName(context, LiveAudioPlayerService::class.java),
                        object : MediaBrowserCompat.ConnectionCallback() {
                            override fun onConnected() {
                                onMediaBrowserConnected(newMediaBrowserProvider.element)
                                continuation.resume(Unit)
                            }

                            // The deferred fails, await rethrows to the caller, and the next
                            // ensureMediaBrowser call reconnects.
                            override fun onConnectionFailed() {
                                continuation.resumeWithException(
                                    IllegalStateException("Connecting to the media browser failed."),
                                )
                            }
                        },
                        null,
                    )
                    mediaBrowser.connect()
                    newMediaBrowserProvider.element = mediaBrowser
                }
            }

        // Stored before awaiting, so a concurrent caller awaits this attempt instead of opening a
        // second one.
        mediaBrowser = mediaBrowserConnectionJob

        mediaBrowserConnectionJob.await()
    }

    /**
     * Both extras are required; if either is missing, the event is dropped without emitting.
     */
    private fun handleError(extras: Bundle) {
        val message = extras.getString("exceptionmessage") ?: return
        val exceptionClassName =
            extras.getString("exceptionclassname") ?: return

        val error = Error(message, exceptionClassName)
        errorsPublisher.onNext(error)
    }

    /**
     * A new controller replaces the old one on each successful connection and gets the shared
     * callback, which feeds postState.
     */
    internal fun onMediaBrowserConnected(mediaBrowser: MediaBrowserCompat) {
        val controller = MediaControllerCompat(context, mediaBrowser.sessionToken)
        controller.registerCallback(controllerCallback)
        mediaController = controller
    }

    private fun postState(
        playbackState: PlaybackStateCompat?,
        mediaMetadata: MediaMetadataCompat?,
    ) {
        // Callbacks fire before both values have been seen at least once, so early updates are
        // skipped.
        if (playbackState == null || mediaMetadata == null) {
            Log.debug { "Both state and metadata not available, ignoring." }
            return
        }
        // Cancelling the pending job makes only the last update in a burst emit. For example,
        // three updates 50 ms apart produce one State, 200 ms after the third.
        debouncePostStateJob?.cancel()
        debouncePostStateJob =
            launchWithOuterScope(Scopes.main) {
                // Debounce state updates.
                delay(200)
                // A state is emitted only when the playback state extras carry a LiveAudioMetadata
                // under "extra_audio_metadata"; otherwise the update is dropped.
                val extras = playbackState.extras ?: return@launchWithOuterScope
                val audioMetadata =
                    (
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            extras.getSerializable("extra_audio_metadata", LiveAudioMetadata::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            extras.getSerializable("extra_audio_metadata") as? LiveAudioMetadata
                        }
                        ) ?: return@launchWithOuterScope
                val position = playbackState.position.takeIf { !audioMetadata.isLive }
                val duration =
                    mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).takeIf { !audioMetadata.isLive }
                val stateMetadata = State.Metadata(audioMetadata, position, duration)
                val state = when (playbackState.state) {
                    PlaybackStateCompat.STATE_BUFFERING -> State.Buffering(stateMetadata)
                    PlaybackStateCompat.STATE_PLAYING -> State.Playing(stateMetadata)
                    PlaybackStateCompat.STATE_PAUSED -> State.Paused(stateMetadata)
                    PlaybackStateCompat.STATE_STOPPED -> State.Stopped(stateMetadata)
                    else -> State.Unknown(stateMetadata)
                }
                // Analytics sees each state before flow collectors do.
                analytics.stateUpdate(state)
                _stateEvents.tryEmit(state)
            }
    }

    /**
     * Writes under the same key that the playbackSpeed getter reads.
     */
    private fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        val editor = preferences.edit()
        editor.putInt("RichieAudiobooksPlaybackSpeed", playbackSpeed.ordinal)
        editor.apply()
    }

    private fun startPlaybackIfPossible() {
        if (!shouldStartPlayback) {
            Log.debug { "Playback has not been requested." }
            return
        }
        // The flag is cleared before the controller check, so a request made while the controller
        // is missing is dropped rather than retried.
        shouldStartPlayback = false

        val mediaController =
            mediaController ?: run {
                Log.error { "Media controller is not available." }
                return
            }
        // The current metadata travels in the custom action's extras so the service knows what to
        // play. If _metadata is null, an empty bundle is sent.
        mediaController.transportControls.sendCustomAction(
            "startplayback",
            Bundle().apply {
                _metadata?.let {
                    putSerializable("extra_audio_metadata", it)
                }
            },
        )
    }

    /**
     * Runs on the main scope and returns the Job, so callers can wait for the connection and the
     * start decision.
     */
    public fun startPlayback(metadata: LiveAudioMetadata, fullScreen: Boolean): Job {
        return launchWithOuterScope(Scopes.main) {
            // Restarts from the beginning with the stored speed. Live streams skip the speed
            // action.
            fun startFromBeginning() {
                shouldStartPlayback = true
                startPlaybackIfPossible()
                if (!metadata.isLive) {
                    runAction(Action.SetPlaybackSpeed(playbackSpeed))
                }
            }

            // If the connection fails, it is logged and nothing else happens: no state change and
            // no full-screen request.
            try {
                ensureMediaBrowser()
            } catch (exception: Exception) {
                Log.error(exception)
                return@launchWithOuterScope
            }

            // Different metadata, compared with equals, always restarts. For the same metadata, a
            // paused session resumes, the listed idle or failed states restart, and a playing
            // session is left as it is.
            this@LiveAudioPlayer._metadata.let { currentMetadata ->
                if (currentMetadata != metadata) {
                    _metadata = metadata
                    startFromBeginning()
                } else {
                    when (mediaController?.playbackState?.state) {
                        PlaybackStateCompat.STATE_PAUSED -> mediaController?.transportControls?.play()
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.STATE_ERROR,
                        PlaybackStateCompat.STATE_CONNECTING,
                        PlaybackStateCompat.STATE_NONE,
                        -> startFromBeginning()
                    }
                }
            }
            // Requested after the playback decision, even when playback was already running.
            if (fullScreen) {
                openFullscreenPlayer()
            }
        }
    }

    /**
     * Only emits the intent; a subscriber of openFullScreenPlayer has to start the activity.
     */
    public fun openFullscreenPlayer() {
        openFullScreenPlayerPublisher.onNext(Intent(context, LiveAudioPlayerActivity::class.java))
    }

    public sealed interface Action {
        public data object SkipForward : Action
        public data object SkipBackward : Action
        public data class SeekTo(val position: Long) : Action
        public data class SetPlaybackSpeed(val speed: PlaybackSpeed) : Action
    }

    /**
     * All actions are silently skipped while no controller is connected, except that
     * SetPlaybackSpeed still persists the speed.
     */
    internal fun runAction(action: Action) {
        when (action) {
            is Action.SeekTo -> mediaController?.transportControls?.seekTo(action.position)
            is Action.SkipBackward -> mediaController?.transportControls?.rewind()
            is Action.SkipForward -> mediaController?.transportControls?.fastForward()
            is Action.SetPlaybackSpeed -> {
                // The speed is saved first and then read back through playbackSpeed. apply()
                // updates the in-memory preferences at once, so the value sent matches the one
                // just stored.
                setPlaybackSpeed(action.speed)
                val bundle =
                    Bundle().apply {
                        putFloat(
                            "playbackspeedvalue",
                            playbackSpeed.floatValue,
                        )
                    }
                mediaController?.transportControls?.sendCustomAction(
                    "playbackspeed",
                    bundle,
                )
            }
        }
    }

    public override fun pause() {
        mediaController?.transportControls?.pause()
    }

    public override fun stop() {
        mediaController?.transportControls?.stop()
    }

    /**
     * Only STATE_PLAYING counts, so buffering reports false.
     */
    public override fun isPlaying(): Boolean =
        mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING

    /**
     * Any state other than playing, including buffering, stopped or no state, sends play.
     */
    public override fun togglePlay() {
        if (mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            mediaController?.transportControls?.pause()
        } else {
            mediaController?.transportControls?.play()
        }
    }

    /**
     * Only replaces the stored provider. Nothing here passes it on to the service.
     */
    public fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }
}
