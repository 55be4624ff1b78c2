package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy

/**
 * Plays one [audiobook] through a media3 [AudiobookAudioPlayer]. Once invalidated (for example
 * when the audiobook's download is stopped) playback is stopped, the player released and this
 * instance is not used again; the library then makes a new one on request.
 *
 * Every playback state change is handed to [onStateChanged] (the library passes it on to its
 * [PlayerEventListener]s).
 */
class AudiobookPlayer internal constructor(
    val audiobook: Audiobook,
    private val audioPlayer: AudiobookAudioPlayer,
    metadata: PlaybackMetadata,
    private val onStateChanged: (AudiobookPlayer, PlayerEventListener.State) -> Unit,
    private val onInvalidated: (AudiobookPlayer) -> Unit,
) {
    var invalidated: Boolean = false
        private set

    val guid: Guid
        get() = audiobook.guid

    val kind: Kind?
        get() = audiobook.kind

    /** How the opened item is played: as a whole, or per track (a podcast series). */
    var metadata: PlaybackMetadata = metadata
        internal set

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

    private var lastState: PlayerEventListener.State = PlayerEventListener.State.NONE

    init {
        audioPlayer.listener = object : AudiobookAudioPlayer.Listener {
            override fun onDidUpdatePlaybackState(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
                // The audio player's states: 3 playing, 2 paused, 1 stopped (at the start), 6 buffering.
                val state = when (playbackStateInfo.state) {
                    3 -> PlayerEventListener.State.PLAYING
                    2 -> PlayerEventListener.State.PAUSED
                    1 -> PlayerEventListener.State.STOPPED
                    // Buffering keeps the state the player was in.
                    6 -> lastState
                    else -> PlayerEventListener.State.UNKNOWN
                }
                updateState(state)
            }

            override fun onPermanentPlayerError(
                throwable: Throwable,
                playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?,
                errorSource: AudiobookAudioPlayer.ErrorSource,
                metadata: HashMap<String, String>?
            ) {
                Log.error(throwable)
                updateState(PlayerEventListener.State.STOPPED)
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

    private fun updateState(state: PlayerEventListener.State) {
        isPlaying = state == PlayerEventListener.State.PLAYING
        val changed = state != lastState
        lastState = state
        if (changed && !invalidated) {
            onStateChanged(this, state)
        }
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
        val toc = audiobook.latestToc ?: audiobook.generateToc()
        audioPlayer.prepareAudiobook(
            toc,
            position.index,
            position.positionInFile,
            PlaybackSpeedProvider.default.floatValue,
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
            audioPlayer.pause().subscribeBy(onError = { Log.warn(it) })
        } else if (currentTocEntry == null) {
            prepareForPlaybackAtPosition(Position.beginning, true)
        } else {
            play()
        }
    }

    private fun play() {
        audioPlayer.play().subscribeBy(onError = { Log.error(it) })
    }

    fun invalidate() {
        if (invalidated) return
        if (lastState == PlayerEventListener.State.PLAYING) {
            updateState(PlayerEventListener.State.STOPPED)
        }
        invalidated = true
        audioPlayer.stop()
        audioPlayer.release()
        onInvalidated(this)
    }
}
