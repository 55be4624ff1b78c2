package fi.selbenix.booklibraryui.audiobooks

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import fi.selbenix.booklibraryui.NotificationUtils
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.sharedaudio.BecomingNoisyReceiver
import fi.selbenix.booklibraryui.sharedaudio.ForegroundServiceHelper
import fi.selbenix.booklibraryui.sharedaudio.MediaSessionFactory
import fi.selbenix.booklibraryui.sharedaudio.NotificationAction
import fi.selbenix.booklibraryui.sharedaudio.NotificationData
import fi.selbenix.booklibraryui.sharedaudio.UserAction
import fi.selbenix.booklibraryui.sharedaudio.setMediaMetadata
import fi.selbenix.common.Log
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Keeps the audiobook library's player playing in the background: while it plays, the service runs
 * in the foreground with the playing notification (its rewind, play/pause and forward actions come
 * back as [NotificationAction] intents), the media session (lock screen, media buttons, controllers)
 * follows the player, audio focus is held ([AudiobookPlayerServiceAudioFocusListener]), audio
 * becoming noisy pauses, and the player's analytics events go out ([PlayerAnalyticsEventBroadcaster]).
 * The library starts it whenever its player starts playing ([start]); it stops itself when the
 * player is invalidated or the session is stopped.
 */
class AudiobookPlayerService : MediaBrowserServiceCompat() {
    private var scope: CoroutineScope? = null
    private val notificationId: Int = System.currentTimeMillis().toInt()
    private var isForeground = false

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var audioFocusManager: AudioPlayerFocusManager
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var foregroundServiceHelper: ForegroundServiceHelper
    private lateinit var notificationManager: NotificationManager

    /** The player followed, and its analytics broadcaster. */
    private var player: AudiobookPlayer? = null
    private var analytics: PlayerAnalyticsEventBroadcaster? = null
    private var wasPlaying = false
    private var playingTrack: TocEntry? = null
    private val progressHandler = AndroidVersionUtils.mainLooperHandler()
    private var notificationDisposable: Disposable? = null

    private val playerListener = object : AudiobookPlayer.Listener {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state ?: return
            mediaSession.setPlaybackState(state)
            // Buffering and preparing keep what the player was doing.
            onPlayingChanged(
                when (state.state) {
                    PlaybackStateCompat.STATE_PLAYING -> true
                    PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING -> wasPlaying
                    else -> false
                }
            )
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            val player = player ?: return
            player.playbackStateInfo().subscribeBy(
                onSuccess = { info ->
                    setMediaMetadata(player.toc?.info, info, player.toc?.coverImageUrl, mediaSession, Provider.coverImageStore, scope)
                        .subscribeBy(onSuccess = { updateNotification() }, onError = { Log.warn(it) })
                },
                onError = { Log.debug { "No state: $it" } }
            )
            updateNotification()
        }

        override fun onPlayerInvalidated() = stop()
    }

    override fun onCreate() {
        super.onCreate()
        val scope = CoroutineScope(Dispatchers.Main).also { this.scope = it }
        val (session, _) = MediaSessionFactory.create(this, "AudiobookPlayerService", ::userInteractionFunnel, scope, true)
        mediaSession = session
        sessionToken = mediaSession.sessionToken

        audioFocusManager = AudioPlayerFocusManager(this, AudiobookPlayerServiceAudioFocusListener(this))
        becomingNoisyReceiver = BecomingNoisyReceiver(context = this)
        becomingNoisyReceiver.didReceiveBroadcast
            .onEach { pause(true) }
            .launchIn(scope)
        foregroundServiceHelper = ForegroundServiceHelper(this)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onDestroy() {
        scope?.cancel()
        scope = null
        notificationDisposable?.dispose()
        follow(null)
        audioFocusManager.abandonAudioFocus()
        becomingNoisyReceiver.unregister()
        mediaSession.release()
        notificationManager.cancel(notificationId)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start follows the library's live player (a newly opened item has a new one).
        follow(Provider.audiobookLibrary.get()?.livePlayer)
        when (NotificationAction.fromString(intent?.action)) {
            NotificationAction.PLAY -> play()
            NotificationAction.PAUSE -> pause(true)
            NotificationAction.FORWARD -> player?.fastForward()
            NotificationAction.REWIND -> player?.rewind()
            null -> MediaButtonReceiver.handleIntent(mediaSession, intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot("audiobooks_empty_root_id", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(ArrayList())
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        pause(true)
    }

    private fun follow(newPlayer: AudiobookPlayer?) {
        if (newPlayer === player) return
        player?.takeIf { wasPlaying }?.let {
            analytics?.sendTrackPlaybackEnded(playingTrack?.guid?.toString(), it.positionInCurrentTocEntry)
            analytics?.sendPlaybackEnded(bookPosition(it), null)
        }
        player?.removeListener(playerListener)
        stopProgress()
        player = newPlayer
        wasPlaying = false
        playingTrack = null
        analytics = newPlayer?.let { PlayerAnalyticsEventBroadcaster(this, it.guid.toString()) }
        newPlayer ?: return
        newPlayer.addListener(playerListener)
        mediaSession.setSessionActivity(
            newPlayer.audiobook.intentForPlayerActivity(this, null)?.let {
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
        )
        newPlayer.playbackState?.let { mediaSession.setPlaybackState(it) }
        playerListener.onMetadataChanged(newPlayer.mediaMetadata)
        onPlayingChanged(newPlayer.isPlaying)
    }

    private fun userInteractionFunnel(action: UserAction) {
        val player = player ?: return
        when (action) {
            is UserAction.Play -> play()
            is UserAction.Pause -> pause(true)
            is UserAction.Stop -> stop()
            is UserAction.SkipToPrevious -> player.skipToPrevious()
            is UserAction.SkipToNext -> player.skipToNext()
            is UserAction.Rewind -> player.rewind()
            is UserAction.FastForward -> player.fastForward()
            is UserAction.SeekTo -> player.seekTo(action.position.toInt())
            is UserAction.SkipToQueueItem -> player.toc?.entries?.getOrNull(action.id.toInt())?.let(player::selectTocEntry)
            // The player plays in order and has no repeat; no custom actions are offered.
            is UserAction.SetRepeatMode, is UserAction.CustomAction -> Log.debug { "Not handled: $action" }
        }
    }

    /** Plays once audio focus is granted; false when it is not (or there is no player). */
    fun play(): Boolean {
        val player = player ?: return false
        if (!audioFocusManager.requestAudioFocus()) return false
        if (!player.isPlaying) player.play()
        return true
    }

    /** Pauses; with [abandonFocus] the audio focus is given up too (a transient loss keeps it). */
    fun pause(abandonFocus: Boolean) {
        if (abandonFocus) audioFocusManager.abandonAudioFocus()
        player?.takeIf { it.isPlaying }?.pause()
    }

    fun playbackStateInfo(): Single<AudiobookAudioPlayer.PlaybackStateInfo> =
        player?.playbackStateInfo() ?: Single.error(IllegalStateException("No player"))

    private fun stop() {
        pause(true)
        follow(null)
        notificationDisposable?.dispose()
        mediaSession.isActive = false
        foregroundServiceHelper.stop(true)
        isForeground = false
        notificationManager.cancel(notificationId)
        stopSelf()
    }

    /**
     * A start holds focus, listens for noisy audio, goes to the foreground and sends the started
     * events; a stop gives them up (the notification stays, without the foreground) and sends the ended
     * events. A track change while playing ends the last track's events and starts the new one's.
     */
    private fun onPlayingChanged(isPlaying: Boolean) {
        val player = player ?: return
        val track = player.currentTocEntry
        if (isPlaying && wasPlaying && track != null && !track.isSameEntry(playingTrack)) {
            analytics?.sendTrackPlaybackEnded(playingTrack?.guid?.toString(), playingTrack?.duration ?: 0)
            analytics?.sendTrackPlaybackStarted(track.guid.toString(), 0)
            playingTrack = track
        }
        if (isPlaying == wasPlaying) return
        wasPlaying = isPlaying
        if (isPlaying) {
            audioFocusManager.requestAudioFocus()
            becomingNoisyReceiver.register()
            mediaSession.isActive = true
            playingTrack = track
            analytics?.sendPlaybackStarted(bookPosition(player), null)
            analytics?.sendTrackPlaybackStarted(track?.guid?.toString(), player.positionInCurrentTocEntry)
            scheduleProgress()
        } else {
            becomingNoisyReceiver.unregister()
            stopProgress()
            analytics?.sendTrackPlaybackEnded(playingTrack?.guid?.toString(), player.positionInCurrentTocEntry)
            analytics?.sendPlaybackEnded(bookPosition(player), null)
        }
        updateNotification(isPlaying)
    }

    /** Seconds from the start of the whole item. */
    private fun bookPosition(player: AudiobookPlayer): Int =
        player.previousTocEntriesDuration + player.positionInCurrentTocEntry

    private fun scheduleProgress() {
        progressHandler.postDelayed(PROGRESS_INTERVAL_MILLIS) {
            val player = player?.takeIf { it.isPlaying } ?: return@postDelayed
            analytics?.sendPlaybackProgress(bookPosition(player), null)
            analytics?.sendTrackPlaybackProgress(player.currentTocEntry?.guid?.toString(), player.positionInCurrentTocEntry)
            scheduleProgress()
        }
    }

    private fun stopProgress() = progressHandler.removeCallbacksAndMessages(null)

    private fun updateNotification(isPlaying: Boolean = wasPlaying) {
        val player = player ?: return
        val builder = Provider.playingNotificationBuilder.get() ?: return
        if (!mediaSession.isActive) return
        val data = NotificationData(player.albumTitle, player.trackTitle, player.toc?.coverImageUrl)
        notificationDisposable?.dispose()
        notificationDisposable = builder.notification(this, data, mediaSession, isPlaying).subscribeBy { notification ->
            NotificationUtils.configureNotificationChannel(this)
            if (isPlaying && !isForeground) {
                startForeground(notificationId, notification)
                isForeground = true
            } else {
                notificationManager.notify(notificationId, notification)
            }
            if (!isPlaying && isForeground) {
                // Paused: the notification stays (to resume from), the service may be stopped.
                foregroundServiceHelper.stop(false)
                isForeground = false
            }
        }
    }

    companion object {
        private const val PROGRESS_INTERVAL_MILLIS = 10_000L

        /** Starts the service (or hands it the library's current player when it runs). */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AudiobookPlayerService::class.java))
        }
    }
}
