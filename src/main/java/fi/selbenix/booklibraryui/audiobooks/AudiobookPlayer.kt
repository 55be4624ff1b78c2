package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media3.common.Player
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Plays one [audiobook] through a media3 [AudiobookAudioPlayer]. Once invalidated (for example
 * when the audiobook's download is stopped) playback is stopped, the player released and this
 * instance is not used again; the library then makes a new one on request.
 *
 * Every playback state change is handed to [onStateChanged] (the library passes it on to its
 * [PlayerEventListener]s); the [Listener]s (the player screen, the playback service) get the
 * state as a media session state ([playbackState], [mediaMetadata]), the TOC and its entries, the
 * sleep timer and errors.
 */
class AudiobookPlayer internal constructor(
    private val context: Context,
    val audiobook: Audiobook,
    private val audioPlayer: AudiobookAudioPlayer,
    metadata: PlaybackMetadata,
    private val onStateChanged: (AudiobookPlayer, PlayerEventListener.State) -> Unit,
    private val onInvalidated: (AudiobookPlayer) -> Unit,
) {
    /** Told of what the player does; each call has an empty default. */
    interface Listener {
        /** The TOC became known (the screen can be laid out). */
        fun onPresentationMetadataReceived(toc: Toc) {}

        /** Another TOC entry is loaded. */
        fun onTocEntry(tocEntry: TocEntry) {}

        /** Whether the player can reach the audio; [errorReason] tells why not. */
        fun onConnectionUpdate(canConnect: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) {}

        fun onPlayerInvalidated() {}

        fun onUserVisibleError(error: AudiobookPlayerError) {}

        fun onMetadataChanged(metadata: MediaMetadataCompat?) {}

        fun onPlaybackStateChanged(state: PlaybackStateCompat?) {}

        /** The time left before the sleep timer pauses playback; null when no timer runs. */
        fun onSleepTimerUpdated(timeRemainingInMillis: Long?) {}

        /** Playback stopped or paused at [position], which the library keeps. */
        fun onPositionStored(position: Position) {}

        fun onTocUpdated(toc: Toc) {}
    }

    var invalidated: Boolean = false
        private set

    val guid: Guid
        get() = audiobook.guid

    val kind: Kind?
        get() = audiobook.kind

    /** How the opened item is played: as a whole, or per track (a podcast series). */
    var metadata: PlaybackMetadata = metadata
        internal set

    /** The TOC played, null before the audiobook has one. */
    val toc: Toc?
        get() = audiobook.latestToc

    /** The TOC entry loaded in the player, null before anything is prepared. */
    val currentTocEntry: TocEntry?
        get() = audioPlayer.currentTocEntry

    val currentTocEntryIndex: Int?
        get() = currentTocEntry?.index

    var isPlaying: Boolean = false
        private set

    /** Whether playback can start: the player is live and the audiobook has tracks to play. */
    val canStartPlaying: Boolean
        get() = !invalidated && (audioPlayer.isPlayable || audiobook.isValid())

    /** Where the player is (track and offset in it), null while no track is loaded. */
    val position: Position?
        get() = audioPlayer.playbackStateInfoSync()
            ?.takeIf { it.currentTocEntryIndex >= 0 }
            ?.let { Position(it.currentTocEntryIndex, it.position.toLong(), 0.0) }

    /** The player's state as a media session state: the audio player's state, the offset in the track, the speed. */
    var playbackState: PlaybackStateCompat? = null
        private set

    /** The loaded track as media session metadata: titles, track number and duration (ms). */
    var mediaMetadata: MediaMetadataCompat? = null
        private set

    /** The listener's chosen speed, which every track plays at. */
    val playbackSpeed: PlaybackSpeed
        get() = PlaybackSpeedProvider.stored(context)

    /** The player plays the items in order, with no repeat (media3 repeat mode). */
    val isShuffled: Boolean = false
    val repeatMode: Int = Player.REPEAT_MODE_OFF

    /** The TOC entries the player plays, in order (empty before the audiobook has a TOC). */
    private val tocEntries: List<TocEntry>
        get() = audiobook.latestToc?.entries.orEmpty()

    /** The whole audiobook's length in seconds. */
    val totalDuration: Int
        get() = tocEntries.sumOf { it.duration }

    /** Seconds in the TOC entries before the current one; 0 while nothing is loaded. */
    val previousTocEntriesDuration: Int
        get() = tocEntries.take(currentTocEntryIndex ?: 0).sumOf { it.duration }

    /**
     * Seconds in the current TOC entry and the ones after it (the whole audiobook while nothing is
     * loaded); minus [positionInCurrentTocEntry] this is the time left.
     */
    val remainingTocEntriesDuration: Int
        get() = tocEntries.drop(currentTocEntryIndex ?: 0).sumOf { it.duration }

    /** Seconds played of the current TOC entry; 0 while no track is loaded. */
    val positionInCurrentTocEntry: Int
        get() = ((position?.positionInFile ?: 0L) / 1000L).toInt().coerceAtLeast(0)

    /** The title of the track playing, null while none is loaded or the track has no title. */
    val trackTitle: String?
        get() = currentTocEntry?.title

    /** The title of the audiobook (album or playlist) played. */
    val albumTitle: String?
        get() = audiobook.latestToc?.info?.title ?: audiobook.album?.title

    private val listeners = mutableSetOf<Listener>()
    private var lastState: PlayerEventListener.State = PlayerEventListener.State.NONE
    private var lastEntry: TocEntry? = null
    private val connectionMonitor = PlaybackConnectionMonitor(NetworkStateProvider(context, true))
    private var sleepTimerEnd: Long? = null
    private val sleepTimerHandler = AndroidVersionUtils.mainLooperHandler()

    /** A changed TOC (new tracks, a track now on the device) goes to the audio player and the listeners. */
    private val tocUpdates: Disposable = audiobook.tocUpdate.subscribeBy { update ->
        update.metadata?.let { this.metadata = it }
        audioPlayer.updateToc(update.toc, this.metadata)
        listeners.toList().forEach { it.onTocUpdated(update.toc) }
    }

    init {
        audioPlayer.listener = object : AudiobookAudioPlayer.Listener {
            override fun onDidUpdatePlaybackState(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
                // The audio player reports stopped at the start of a chapter.
                val state = when (playbackStateInfo.state) {
                    PlaybackStateCompat.STATE_PLAYING -> PlayerEventListener.State.PLAYING
                    PlaybackStateCompat.STATE_PAUSED -> PlayerEventListener.State.PAUSED
                    PlaybackStateCompat.STATE_STOPPED -> PlayerEventListener.State.STOPPED
                    // Buffering and preparing keep the state the player was in.
                    PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING -> lastState
                    else -> PlayerEventListener.State.UNKNOWN
                }
                publish(playbackStateInfo)
                updateState(state)
            }

            override fun onPermanentPlayerError(
                throwable: Throwable,
                playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?,
                errorSource: AudiobookAudioPlayer.ErrorSource,
                metadata: HashMap<String, String>?
            ) {
                Log.error(throwable)
                playbackStateInfo?.let { publish(it.copy(state = PlaybackStateCompat.STATE_ERROR)) }
                updateState(PlayerEventListener.State.STOPPED)
                onError(throwable)
            }

            override fun onDidStartBuffering() {
                Log.debug { "Buffering $guid" }
            }

            override fun onDidEndBuffering(restart: Boolean) {
                Log.debug { "Buffering of $guid ended, restart: $restart" }
            }

            override fun onTrackWillComplete(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
                Log.debug { "Track ${playbackStateInfo.currentTocEntryIndex} of $guid completing" }
            }

            override fun onTrackDidComplete(tocEntry: TocEntry) {
                Log.debug { "Track ${tocEntry.index} of $guid completed" }
            }

            override fun onBookWillComplete(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?) {
                Log.debug { "$guid completing" }
            }

            override fun onBookDidComplete() {
                updateState(PlayerEventListener.State.STOPPED)
            }

            override fun onDidResetDueToError(error: Exception, playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?) {
                Log.warn(error)
                updateState(PlayerEventListener.State.PAUSED)
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** The session state, and the metadata when the track or its duration changed, go to the listeners. */
    private fun publish(info: AudiobookAudioPlayer.PlaybackStateInfo) {
        val entry = currentTocEntry
        val state = PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(info.state, info.position.toLong(), info.speed, SystemClock.elapsedRealtime())
            .setActiveQueueItemId(info.currentTocEntryIndex.toLong())
            .build()
        playbackState = state
        if (entry != null) {
            val duration = info.duration.takeIf { it > 1 }?.toLong() ?: (entry.duration * 1000L)
            if (!entry.isSameEntry(lastEntry) || mediaMetadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != duration) {
                val info = toc?.info
                mediaMetadata = MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, entry.title ?: info?.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, entry.artist ?: info?.author)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, info?.title)
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, entry.index + 1L)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build()
                listeners.toList().forEach { it.onMetadataChanged(mediaMetadata) }
            }
            if (!entry.isSameEntry(lastEntry)) {
                lastEntry = entry
                listeners.toList().forEach { it.onTocEntry(entry) }
            }
        }
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
    }

    private fun updateState(state: PlayerEventListener.State) {
        isPlaying = state == PlayerEventListener.State.PLAYING
        val changed = state != lastState
        lastState = state
        if (changed && !invalidated) {
            onStateChanged(this, state)
            if (state == PlayerEventListener.State.PAUSED || state == PlayerEventListener.State.STOPPED) {
                position?.let { position -> listeners.toList().forEach { it.onPositionStored(position) } }
            }
        }
    }

    /** A network failure is shown as a connection warning until the network is back; others as an error. */
    private fun onError(throwable: Throwable) {
        val reason = connectionMonitor.errorReason(throwable)
        if (reason == PlaybackConnectionMonitor.ErrorReason.NONE) {
            listeners.toList().forEach { it.onUserVisibleError(AudiobookPlayerError.General(throwable.message)) }
            return
        }
        listeners.toList().forEach { it.onConnectionUpdate(false, reason) }
        connectionMonitor.waitForConnection().subscribeBy {
            listeners.toList().forEach { it.onConnectionUpdate(true, null) }
        }
    }

    /**
     * Loads where the listener left off (or the start) unless a track is loaded already, and
     * starts playing when [autoplay] is set and the player is not playing yet.
     */
    fun prepareForPlayback(autoplay: Boolean) {
        if (invalidated) return
        if (currentTocEntry != null) {
            if (autoplay && !isPlaying) play()
            return
        }
        val position = Provider.bookLibrary.get()?.audioPosition(guid) ?: Position.beginning
        prepareForPlaybackAtPosition(position, autoplay)
    }

    /**
     * Loads [position]'s track at its offset, and starts playing once it is ready when [autoplay]
     * is set.
     */
    fun prepareForPlaybackAtPosition(position: Position, autoplay: Boolean) {
        if (invalidated || !audiobook.isValid()) {
            Log.warn { "Cannot prepare $guid for playback" }
            return
        }
        val toc = audiobook.latestToc ?: audiobook.generateToc().also { toc ->
            listeners.toList().forEach { it.onPresentationMetadataReceived(toc) }
        }
        audioPlayer.prepareAudiobook(
            toc,
            position.index,
            position.positionInFile,
            playbackSpeed.floatValue,
            metadata
        ).subscribeBy(
            onSuccess = { if (autoplay) play() },
            onError = { Log.error(it) }
        )
    }

    /** Pauses while playing; otherwise plays, from the beginning when nothing is loaded yet. */
    fun togglePlay() {
        if (invalidated) return
        if (isPlaying) {
            pause()
        } else if (currentTocEntry == null) {
            prepareForPlaybackAtPosition(Position.beginning, true)
        } else {
            play()
        }
    }

    internal fun play() {
        audioPlayer.play().subscribeBy(onError = { Log.error(it) })
    }

    /** The audio player's state now (track, offset, duration, state). */
    internal fun playbackStateInfo(): Single<AudiobookAudioPlayer.PlaybackStateInfo> = audioPlayer.playbackStateInfo()

    internal fun pause() {
        audioPlayer.pause().subscribeBy(onError = { Log.warn(it) })
    }

    /** Moves to [progress] ms in the current track. */
    fun seekTo(progress: Int) {
        audioPlayer.seekTo(progress.toLong()).subscribeBy(onSuccess = { refreshState() }, onError = { Log.warn(it) })
    }

    /** Jumps back the skip duration in the current track. */
    fun rewind() {
        audioPlayer.skipBackward().subscribeBy(onSuccess = { refreshState() }, onError = { Log.warn(it) })
    }

    /** Jumps on the skip duration in the current track. */
    fun fastForward() {
        audioPlayer.skipForward().subscribeBy(onSuccess = { refreshState() }, onError = { Log.warn(it) })
    }

    /** Plays the next track; nothing after the last one. */
    fun skipToNext() {
        val index = currentTocEntryIndex ?: return
        if (index + 1 < tocEntries.size) changeToTrack(index + 1)
    }

    /** Plays the previous track (the first one again at the start). */
    fun skipToPrevious() {
        val index = currentTocEntryIndex ?: return
        changeToTrack((index - 1).coerceAtLeast(0))
    }

    fun selectTocEntry(tocEntry: TocEntry) = changeToTrack(tocEntry.index)

    private fun changeToTrack(index: Int) {
        if (invalidated) return
        audioPlayer.changeToTrack(index).subscribeBy(onError = { Log.warn(it) })
    }

    /** Plays every track from now on at [playbackSpeed], which is kept for later playback too. */
    fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        PlaybackSpeedProvider.store(context, playbackSpeed)
        audioPlayer.setPlaybackSpeed(playbackSpeed.floatValue).subscribeBy(onSuccess = { refreshState() }, onError = { Log.warn(it) })
    }

    /** Pauses playback [delayInMillis] from now; null cancels the timer. The listeners hear of the time left every second. */
    fun setSleepTimer(delayInMillis: Long?) {
        sleepTimerHandler.removeCallbacksAndMessages(null)
        sleepTimerEnd = delayInMillis?.let { SystemClock.elapsedRealtime() + it }
        tickSleepTimer()
    }

    private fun tickSleepTimer() {
        val remaining = sleepTimerEnd?.let { it - SystemClock.elapsedRealtime() }
        if (remaining != null && remaining <= 0L) {
            sleepTimerEnd = null
            if (isPlaying) pause()
        }
        val left = remaining?.takeIf { it > 0L }
        listeners.toList().forEach { it.onSleepTimerUpdated(left) }
        if (left != null) sleepTimerHandler.postDelayed(minOf(left, 1000L)) { tickSleepTimer() }
    }

    /** Tells the listeners where the player is now (e.g. after a seek, which keeps the state). */
    private fun refreshState() {
        audioPlayer.playbackStateInfo().subscribeBy(onSuccess = { publish(it) }, onError = { Log.debug { "No state: $it" } })
    }

    fun invalidate() {
        if (invalidated) return
        if (lastState == PlayerEventListener.State.PLAYING) {
            updateState(PlayerEventListener.State.STOPPED)
        }
        invalidated = true
        tocUpdates.dispose()
        sleepTimerHandler.removeCallbacksAndMessages(null)
        connectionMonitor.onDestroy()
        audioPlayer.stop()
        audioPlayer.release()
        onInvalidated(this)
        listeners.toList().forEach { it.onPlayerInvalidated() }
    }

    private companion object {
        const val ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
    }
}
