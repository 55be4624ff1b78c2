/*
 * Plays a live or on-demand audio stream through LiveAudioMediaPlayer and exposes it to the system
 * through a MediaSession, a media notification and media buttons. Commands arrive from session
 * callbacks (userInteractionFunnel), notification and media-button intents (onStartCommand), audio
 * focus changes and the becoming-noisy broadcast, and all of them end in the play, pause, stop,
 * seek and skip helpers. Player state comes back through the debounced playbackStateUpdates flow
 * into onPlaybackStateUpdate, which refreshes the session state, the session metadata and the
 * notification. The "startplayback" custom action stores the metadata and obtains the
 * NotificationManager before calling play. The waitingForStartForeground flag makes the first
 * notification built after play go to startForeground.
 */
package fi.selbenix.booklibraryui.liveaudio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import fi.selbenix.booklibraryui.NotificationUtils
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.CoverImageStore
import fi.selbenix.booklibraryui.sharedaudio.AudioFocusListener
import fi.selbenix.booklibraryui.sharedaudio.BecomingNoisyReceiver
import fi.selbenix.booklibraryui.sharedaudio.ForegroundServiceHelper
import fi.selbenix.booklibraryui.sharedaudio.MediaSessionFactory
import fi.selbenix.booklibraryui.sharedaudio.NotificationAction
import fi.selbenix.booklibraryui.sharedaudio.PlayingNotificationBuilder
import fi.selbenix.booklibraryui.sharedaudio.UserAction
import fi.selbenix.booklibraryui.sharedaudio.notificationData
import fi.selbenix.booklibraryui.sharedaudio.setMediaMetadata
import fi.selbenix.common.Log
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A background-aware service that plays live media. Also provides control over the player via
 * a notification and media buttons.
 */
class LiveAudioPlayerService : MediaBrowserServiceCompat() {
    /**
     * Created in onCreate and cancelled and cleared in onDestroy; every flow collector and the
     * metadata loading run in it on the main dispatcher.
     */
    private var scope: CoroutineScope? = null
    /**
     * Set only by startPlayback; while it is null, currentMetadata falls back to the shared
     * LiveAudioPlayer instance.
     */
    private var metadata: LiveAudioMetadata? = null
    /**
     * Keeps only the low 32 bits of the current millisecond time, so it may be negative. The same
     * id is used for notify, startForeground and cancel.
     */
    private val notificationId: Int =
        System.currentTimeMillis().toInt()
    /**
     * Set by play and cleared once a built notification has been passed to startForeground; stop
     * also checks it.
     */
    private var waitingForStartForeground = false

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    private lateinit var audioPlayer: LiveAudioMediaPlayer
    private lateinit var audioFocusManager: AudioPlayerFocusManager
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var foregroundServiceHelper: ForegroundServiceHelper

    private val playingNotificationBuilder: ProviderSingleWrapper<PlayingNotificationBuilder> =
        Provider.playingNotificationBuilder
    private val coverImageStore: ProviderSingleWrapper<CoverImageStore> =
        Provider.coverImageStore

    /**
     * Null until startPlayback and null again after stop, so notify and cancel calls made through
     * it do nothing outside that window.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * The pending notification build; it is disposed before each new build so an older result
     * cannot replace a newer notification.
     */
    private var notificationDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()

        val scope = CoroutineScope(Dispatchers.Main).also {
            this.scope = it
        }

        audioPlayer = LiveAudioMediaPlayer(context = this)

        // With a 100 ms debounce, only the last state in a burst is handled; for example, three
        // updates 30 ms apart produce one call with the third state.
        audioPlayer.playbackStateUpdates
            .debounce(100L)
            .onEach(::onPlaybackStateUpdate)
            .launchIn(scope)
        audioPlayer.errors
            .onEach(::handleError)
            .launchIn(scope)

        // Session callbacks are converted to UserAction values and handed to userInteractionFunnel
        // on this scope.
        val (session, builder) = MediaSessionFactory.create(
            this,
            "AudiobookPlayerService",
            ::userInteractionFunnel,
            scope,
            false,
        )
        mediaSession = session
        stateBuilder = builder
        // Publishing the session token lets media browser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        // The first lambda resumes playback, the second hands over to playingStateCallback, and
        // the third pauses and abandons focus.
        audioFocusManager = AudioPlayerFocusManager(
            this,
            AudioFocusListener(
                { play() },
                ::playingStateCallback,
                { pause() }
            )
        )
        becomingNoisyReceiver = BecomingNoisyReceiver(context = this)
        becomingNoisyReceiver.didReceiveBroadcast
            .onEach { pause() }
            .launchIn(scope)

        foregroundServiceHelper = ForegroundServiceHelper(this)
    }

    override fun onDestroy() {
        // The scope is cancelled first so that no debounced state update or error collector
        // touches the player or session after they are stopped and released.
        scope?.cancel()
        scope = null
        notificationDisposable?.dispose()
        notificationDisposable = null

        audioPlayer.stop()
        // The media button receiver is cleared before release so the released session no longer
        // receives button events.
        mediaSession.setMediaButtonReceiver(null)
        mediaSession.release()

        notificationManager?.cancel(notificationId)

        super.onDestroy()
    }

    /**
     * Previous and rewind both map to skipBackward, and next and fast-forward both map to
     * skipForward; queue and repeat actions have no effect here.
     */
    private fun userInteractionFunnel(action: UserAction) {
        when (action) {
            is UserAction.Play -> {
                play()
            }
            is UserAction.Stop -> {
                stop()
            }
            is UserAction.Pause -> {
                pause()
            }
            is UserAction.SkipToPrevious, is UserAction.Rewind -> {
                rewind()
            }
            is UserAction.SkipToNext, is UserAction.FastForward -> {
                forward()
            }
            is UserAction.SeekTo -> {
                seekTo(action.position)
            }
            is UserAction.CustomAction -> {
                customAction(action.action, action.extras)
            }
            is UserAction.SkipToQueueItem, is UserAction.SetRepeatMode -> {
                //Skipping for live audio
            }
        }
    }

    /**
     * Any client receives the same fixed root id, whatever its package, uid or hints.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // Allow empty root id
        return BrowserRoot("audiobooks_empty_root_id", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        Log.debug { "Parent id: $parentId" }
        // For the fixed root the result is null, and for any other parent id it is an empty list.
        val items: MutableList<MediaBrowserCompat.MediaItem>? = if (parentId == "audiobooks_empty_root_id") {
            null
        } else {
            ArrayList()
        }
        result.sendResult(items)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent that is null or has an action that is not a NotificationAction goes to
        // MediaButtonReceiver, which reads media button events from it.
        val action = NotificationAction.fromString(intent?.action)

        if (action == null) {
            MediaButtonReceiver.handleIntent(mediaSession, intent)
        } else {
            when (action) {
                NotificationAction.PLAY -> play()
                NotificationAction.PAUSE -> pause()
                NotificationAction.FORWARD -> forward()
                NotificationAction.REWIND -> rewind()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Playback and the service both stop when the task is removed.
        stop()
    }

    // Reports whether playback was running, then pauses without abandoning audio focus
    private fun playingStateCallback(callback: (Boolean) -> Unit) {
        // The callback gets the playing state before the pause, so it sees whether playback was
        // running when focus changed.
        callback(audioPlayer.playbackState()?.state == PlaybackStateCompat.STATE_PLAYING)
        pause(withAudioFocus = false)
    }

    private fun currentMetadata(): LiveAudioMetadata? {
        return metadata ?: LiveAudioPlayer.instance?.metadata
    }

    private fun customAction(action: String, extras: Bundle?) {
        // Without extras, custom actions are ignored. The class loader is set so the Serializable
        // LiveAudioMetadata can be unmarshalled from the bundle.
        if (extras == null) return
        extras.classLoader = this@LiveAudioPlayerService.classLoader

        when (action) {
            "playbackspeed" -> {
                // If the key is missing, getFloat returns 0.
                val newValue = extras.getFloat("playbackspeedvalue")
                // Cannot set playback speed on a live stream
                if (LiveAudioPlayer.instance?.metadata?.isLive != false) return
                audioPlayer.setPlaybackSpeed(speed = newValue)
            }

            "startplayback" -> {
                // API 33 and newer use the typed getSerializable, and older versions cast with
                // as?, so a value of the wrong type becomes null on both paths.
                val extraMetadata: LiveAudioMetadata?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extraMetadata = extras.getSerializable(
                        "extra_audio_metadata",
                        LiveAudioMetadata::class.java
                    )
                } else {
                    @Suppress("DEPRECATION")
                    extraMetadata =
                        extras.getSerializable("extra_audio_metadata") as? LiveAudioMetadata
                }
                // If the extras carry no metadata, the metadata of the shared LiveAudioPlayer
                // instance is used.
                val audioMetadata = extraMetadata ?: LiveAudioPlayer.instance?.metadata
                if (audioMetadata == null) {
                    Log.error { "Live audio metadata is not available" }
                    return
                }
                startPlayback(audioMetadata)
            }
        }
    }

    private fun play(): Boolean {
        // If focus is denied, nothing changes and false is returned.
        if (audioFocusManager.requestAudioFocus()) {
            audioPlayer.play()
            mediaSession.isActive = true
            becomingNoisyReceiver.register()
            // The next notification built after this promotes the service to the foreground.
            waitingForStartForeground = true
            return true
        }

        return false
    }

    private fun forward() {
        audioPlayer.skipForward()
    }

    private fun rewind() {
        audioPlayer.skipBackward()
    }

    private fun seekTo(position: Long) {
        audioPlayer.seekTo(position = position)
    }

    /**
     * Method to indicate to the user that the playback has encountered a non-recoverable error.
     */
    private fun handleError(error: Throwable) {
        // Errors reach clients as a "drmerror" session event carrying the message, or a
        // placeholder text when it is null, and the exception class name.
        val extras = Bundle()
        extras.putString("exceptionmessage", error.message ?: "no message in exception")
        extras.putString("exceptionclassname", error.javaClass.name)
        mediaSession.sendSessionEvent("drmerror", extras)
    }

    private fun startPlayback(audioMetadata: LiveAudioMetadata) {
        // The field is set before anything else so that state updates caused by play find metadata
        // for the session and the notification.
        metadata = audioMetadata
        setMetadata(audioMetadata, null)
        // The manager is obtained before play so notifications triggered by the resulting state
        // updates can be posted.
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        audioPlayer.prepareForPlayback(audioMetadata)
        play()
    }

    private fun pause(withAudioFocus: Boolean = true) {
        // playingStateCallback passes false so the service pauses but keeps its audio focus
        // request.
        if (withAudioFocus) {
            audioFocusManager.abandonAudioFocus()
        }
        audioPlayer.pause()
        becomingNoisyReceiver.unregister()
    }

    private fun stop() {
        audioFocusManager.abandonAudioFocus()
        audioPlayer.stop()
        mediaSession.isActive = false
        becomingNoisyReceiver.unregister()

        // If play ran but no notification reached startForeground yet, a placeholder notification
        // is used so startForeground still happens before the service stops.
        if (waitingForStartForeground) {
            startForeground(
                notificationId,
                playingNotificationBuilder.get()?.dummyNotificationForServiceStop(this)
            )
        }

        stopSelf()
        foregroundServiceHelper.stop(true)
        notificationManager?.cancel(notificationId)
        notificationManager = null
    }

    /**
     * Update the notification and media browser service which tells the system what our media
     * session is playing
     */
    private fun onPlaybackStateUpdate(playbackState: LiveAudioMediaPlayer.PlaybackState) {
        Log.debug { playbackState.toString() }
        stateBuilder.apply {
            // The player position is converted to Long, as the builder requires.
            setState(playbackState.state, playbackState.position.toLong(), playbackState.speed)
            // The extras carry the player's metadata under the same key that "startplayback"
            // reads.
            setExtras(Bundle().also {
                it.putSerializable("extra_audio_metadata", playbackState.metadata)
            })
        }
        val state = stateBuilder.build()
        // Live streams get a null duration, while other streams pass the player's duration;
        // metadata is reapplied on every state update once startPlayback has run.
        metadata?.let { audioMetadata ->
            val duration = if (audioMetadata.isLive) null else playbackState.duration
            setMetadata(audioMetadata, duration)
        }
        mediaSession.setPlaybackState(state)
        updateNotification(playbackState)
    }

    private fun updateNotification(playbackState: LiveAudioMediaPlayer.PlaybackState) {
        // After stop makes the session inactive, late state updates do not post the notification
        // again.
        if (!mediaSession.isActive) {
            return
        }

        val isPlaying = playbackState.state == PlaybackStateCompat.STATE_PLAYING
        buildNotification(isPlaying)
    }

    private fun buildNotification(isPlaying: Boolean) {
        // Without metadata from this service or the shared player, or without a builder, no
        // notification is built.
        val metadata = currentMetadata() ?: return
        val notificationBuilder = playingNotificationBuilder.get() ?: return
        notificationDisposable?.dispose()
        notificationDisposable = notificationBuilder.notification(
            this,
            metadata.notificationData(),
            mediaSession,
            isPlaying,
        ).subscribeBy { notification ->
            if (waitingForStartForeground) {
                // The first notification after play configures the channel, posts it and promotes
                // the service to the foreground, and then clears the flag; later ones only update
                // the posted notification.
                NotificationUtils.configureNotificationChannel(this)
                notificationManager?.notify(
                    notificationId,
                    notification
                )
                startForeground(
                    notificationId,
                    notification
                )
                waitingForStartForeground = false
            } else {
                notificationManager?.notify(
                    notificationId,
                    notification
                )
            }
        }
    }

    private fun setMetadata(metadata: LiveAudioMetadata, duration: Int? = null) {
        // After the session metadata is applied, the notification is rebuilt from the player's
        // current state so that it shows the new metadata.
        setMediaMetadata(metadata, duration, mediaSession, coverImageStore, scope)
            .subscribeBy {
                audioPlayer.playbackState()?.let(::updateNotification)
            }
    }
}
