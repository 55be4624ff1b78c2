/*
 * Plays an audiobook's table of contents through one ExoPlayer at a time, held as a SingleSubject
 * in mediaPlayer that completes with a MediaPlayerWrapper once the player is ready.
 * prepareTocEntry is the hub: it fails any pending request, releases the old player, fetches a
 * token unless the entry is freely available, and asks the book metadata provider for the media
 * item, data source and DRM factories. prepareMediaPlayer then builds the player on the UI
 * scheduler. Most commands chain on that subject, so they act once a player exists and return an
 * error Single when none does. Player events come back through playerEventListener into buffering
 * tracking, track advance and PlaybackStateInfo snapshots for the Listener. Errors reported by the
 * wrapper rebuild the player at the last known position.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.booklibraryui.sharedaudio.MediaPlayerWrapper
import fi.selbenix.booklibraryui.sharedaudio.loadControl
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.HashMap

/**
 * Wraps a sequence of per-entry ExoPlayers. Only one player is current at a time, and any request
 * for a new entry discards the previous player.
 */
class AudiobookAudioPlayer(
    private val context: Context,
    skipDurationSeconds: Int
) {

    /**
     * Tells the listener where a permanent error arose. handlePrepareError always reports
     * PLAYER_SETUP.
     */
    enum class ErrorSource {
        PLAYER,
        PLAYER_SETUP
    }

    /**
     * Skip step in milliseconds, added to or subtracted from the player position. For example, 30
     * seconds becomes 30000.
     */
    private val skipDuration = skipDurationSeconds * 1000

    /**
     * Set by prepareTocEntry before the player is ready, so it names the entry being loaded as
     * well as the one playing.
     */
    var currentTocEntry: TocEntry? = null
        private set

    /**
     * Overwritten by every playbackStateInfo(wrapper) call. errorCallback reads it to restore the
     * position after a player failure.
     */
    private var lastPlaybackState: PlaybackStateInfo? = null
    /**
     * Null when no player was requested. Its value stays null until the requested player is ready.
     * A replaced, still pending subject is failed with PlayerNotUsable.
     */
    internal var mediaPlayer: SingleSubject<MediaPlayerWrapper>? = null
    /**
     * Kept so onPlaybackEnded can detach it from the finished player before moving on, which stops
     * a second end event from advancing again.
     */
    private var playerEventListener: Player.Listener? = null

    private var toc: Toc? = null
    private var metadata: PlaybackMetadata? = null

    var listener: Listener? = null

    /**
     * Remembered across players, because each new ExoPlayer starts at normal speed and
     * startPlayback reapplies this value.
     */
    private var playbackSpeed: Float = 1f
    /**
     * When set, play() seeks a freshly prepared player here once and then clears it.
     * prepareTocEntry also shows it as the connecting position when the same entry is prepared
     * again.
     */
    internal var playbackPositionOnError: Int? = null
    /**
     * Lets handleBuffering notify the listener only on real transitions, and takes priority over
     * other states in snapshots.
     */
    private var isBuffering = false

    /**
     * Snapshot sent to listeners. Position and duration are in milliseconds, state is a
     * PlaybackStateCompat constant, speed is 0 unless playing, and the index is -1 without a
     * current entry.
     */
    data class PlaybackStateInfo(
        val currentTocEntryIndex: Int,
        val position: Int,
        val duration: Int,
        val state: Int,
        val speed: Float,
        val guid: Guid?
    )

    /**
     * onTrackWillComplete fires before the next entry is prepared, and onTrackDidComplete fires
     * after that attempt whatever its outcome. onBookWillComplete precedes onBookDidComplete,
     * which waits for the first entry to be prepared again.
     */
    interface Listener {
        fun onDidUpdatePlaybackState(playbackStateInfo: PlaybackStateInfo)
        fun onPermanentPlayerError(
            throwable: Throwable,
            playbackStateInfo: PlaybackStateInfo?,
            errorSource: ErrorSource,
            metadata: HashMap<String, String>? = null
        )

        fun onDidStartBuffering()
        fun onDidEndBuffering(restart: Boolean)
        fun onTrackWillComplete(playbackStateInfo: PlaybackStateInfo)
        fun onTrackDidComplete(tocEntry: TocEntry)
        fun onBookWillComplete(playbackStateInfo: PlaybackStateInfo?)
        fun onBookDidComplete()
        fun onDidResetDueToError(error: Exception, playbackStateInfo: PlaybackStateInfo?)
    }

    /**
     * False before any TOC is loaded and for a TOC without entries.
     */
    val isPlayable: Boolean
        get() = toc != null && toc!!.entries.isNotEmpty()

    /**
     * Stores the TOC, speed and metadata, then prepares the entry at index and asks to seek to
     * positionMillis once the player is ready. An index outside the entries, for example 3 with
     * two entries, prepares nothing and still succeeds.
     */
    fun prepareAudiobook(
        toc: Toc,
        index: Int,
        positionMillis: Long,
        playbackSpeed: Float,
        metadata: PlaybackMetadata
    ): Single<Unit> {
        Log.debug { "" }
        this.toc = toc
        this.playbackSpeed = playbackSpeed
        this.metadata = metadata
        val prepare = toc.entries.getOrNull(index)?.let {
            prepareTocEntry(it)
                .success {
                    seekTo(positionMillis)
                }
                .map {
                    Unit
                }
        } ?: Single.just(
            Unit
        )
        return prepare
    }

    /**
     * Swaps in a new TOC while keeping the listener's view consistent. The current entry is mapped
     * onto the new TOC, and the player is rebuilt only when that entry's offline availability
     * changed.
     */
    fun updateToc(toc: Toc, metadata: PlaybackMetadata) {
        Log.debug { "" }
        // Captured before the TOC is replaced, so a book-complete report carries the position from
        // the old content.
        val next = 
            mediaPlayer?.value?.let { mediaPlayerWrapper ->
                playbackStateInfo(mediaPlayerWrapper)
            }

        val currentEntry = currentTocEntry
        val updatedEntry = findOldEntryFromUpdatedToc(
            this.toc,
            toc,
            currentEntry
        )

        this.toc = toc
        this.metadata = metadata
        currentTocEntry = updatedEntry

        if (updatedEntry == null) {
            // Nothing to play in updated TOC
            albumCompleted(listener, toc, next)
            return
        }

        // A null currentEntry falls through, so a player is built for the mapped entry even though
        // there was none before.
        if (currentEntry != null && currentEntry.isAvailableOffline == updatedEntry.isAvailableOffline) {
            // Offline availability unchanged, keep the current player
            return
        }

        Log.debug { "Switching content source, updated TOC entry available offline: ${updatedEntry.isAvailableOffline}" }

        // Offline availability changed, recreate the player at the same position
        val currentPosition = mediaPlayer?.value?.mediaPlayer?.let {
            try {
                it.currentPosition
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
        } ?: 0L
        val isPlaying = mediaPlayer?.value?.mediaPlayer?.let {
            try {
                it.isPlaying
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
        } ?: false


        // Rebuilds the player for the new source, seeks to the old position and resumes only if it
        // was playing. A state update is sent whether or not the switch succeeded.
        this.prepareTocEntry(updatedEntry)
            .map { seekTo(currentPosition) }
            .map {
                if (isPlaying) {
                    play().subscribe({ }, { Log.warn(it) }).ignoreDisposable()
                }
            }
            .subscribe { _, error ->
                sendPlaybackStateInfo()

                if (error == null) {
                    Log.debug { "Switched content source successfully" }
                } else {
                    Log.warn { "Switching content source failed: $error" }
                }
            }
            .ignoreDisposable()
    }

    /**
     * With a player requested, starts it once it is ready. Without one, for example after
     * errorCallback or release cleared it, prepares the current entry again and applies
     * playbackPositionOnError once. It errors when there is no current entry.
     */
    fun play(): Single<PlaybackStateInfo> {
        Log.debug { "" }
        return if (mediaPlayer != null) {
            mediaPlayer!!.map {
                startPlayback(it)
            }
        } else {
            currentTocEntry?.let { tocEntry ->
                this.prepareTocEntry(tocEntry)
                    .map(
                        { mediaPlayerWrapper ->
                            playbackPositionOnError?.let { mediaPlayerWrapper.seekTo(it) }
                            playbackPositionOnError = null
                            mediaPlayerWrapper
                        }
                    )
                    .map { startPlayback(it) }
            } ?: Single.error(Exception("Could not start playback"))
        }
    }

    /**
     * Returns a snapshot only when a ready player exists, and also updates lastPlaybackState as a
     * side effect.
     */
    fun playbackStateInfoSync(): PlaybackStateInfo? {
        mediaPlayer?.value?.let {
            return playbackStateInfo(it)
        }

        return null
    }

    /**
     * A missing TOC or an index outside the entries gives an error Single with no message.
     */
    fun changeToTrack(trackIndex: Int): Single<Unit> {
        Log.debug { "" }
        return toc?.entries?.getOrNull(trackIndex)?.let {
            playFromTocEntry(it)
            // Case when toc or tracks list is somehow null or track index does not exist
        } ?: errorSingle()
    }

    /**
     * Errors immediately when no player was requested. Otherwise it pauses once the player is
     * ready.
     */
    fun pause(): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.let {
            it.success { player -> player.pause() }
                .map {
                    Unit
                }
        } ?: errorSingle()
    }

    /**
     * Leaves mediaPlayer set, so the stopped player can still be queried or prepared over by the
     * next prepareTocEntry.
     */
    fun stop() {
        Log.debug { "" }
        mediaPlayer?.success { player ->
            player.stop()
        }
    }

    /**
     * The Long position in milliseconds is narrowed to Int for the wrapper.
     */
    fun seekTo(position: Long): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.success {
            it.seekTo(position.toInt())
            Log.debug("new position: ${it.currentPosition}")
        }?.map {
            Unit
        } ?: errorSingle()
    }

    /**
     * The speed is stored even with no player, so the next startPlayback uses it, although the
     * returned Single then errors.
     */
    fun setPlaybackSpeed(playbackSpeed: Float): Single<Unit> {
        Log.debug { playbackSpeed.toString() }
        this.playbackSpeed = playbackSpeed
        return mediaPlayer?.success {
            it.playbackParams =
                PlaybackParameters(playbackSpeed)
        }?.map {
            Unit
        }
            ?: errorSingle()
    }

    /**
     * Seeks relative to the live position. For example, 10000 ms with a 30000 ms step requests
     * 40000 ms through seekTo.
     */
    fun skipForward(): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.let { mediaPlayerSingle ->
            mediaPlayerSingle.success {
                seekTo((it.currentPosition + skipDuration).toLong())
            }.map {
                Unit
            }
        } ?: errorSingle()
    }

    /**
     * Mirrors skipForward. For example, 45000 ms with a 30000 ms step requests 15000 ms.
     */
    fun skipBackward(): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.success {
            seekTo((it.currentPosition - skipDuration).toLong())
        }?.map {
            Unit
        } ?: errorSingle()
    }

    /**
     * The subject is dropped at once, while the player itself is released when, or if, the request
     * completes.
     */
    fun release() {
        Log.debug { "" }
        mediaPlayer?.success { it.release() }
        mediaPlayer = null
    }

    /**
     * Speed is applied after start because every new player begins at its default. The Single from
     * setPlaybackSpeed is not awaited.
     */
    private fun startPlayback(mediaPlayerWrapper: MediaPlayerWrapper): PlaybackStateInfo {
        mediaPlayerWrapper.start()
        setPlaybackSpeed(playbackSpeed)
        return playbackStateInfo(mediaPlayerWrapper)
    }

    private fun errorSingle(message: String? = null): Single<Unit> {
        return Single.error(Exception(message))
    }

    /**
     * Sends nothing when no player is requested, because playbackStateInfo() then errors.
     */
    internal fun sendPlaybackStateInfo() {
        playbackStateInfo().success {
            sendPlaybackStateInfo(it)
        }
    }

    /**
     * Completes with a snapshot once the player is ready. It fails at once with a bare Exception
     * when there is none.
     */
    fun playbackStateInfo(): Single<PlaybackStateInfo> {
        val subject = SingleSubject.create<PlaybackStateInfo>()
        mediaPlayer?.success { mediaPlayerWrapper ->
            subject.onSuccess(playbackStateInfo(mediaPlayerWrapper))
        } ?: run {
            Log.debug { "Media player not set" }
            subject.onError(Exception())
        }
        return subject
    }

    private fun sendPlaybackStateInfo(playbackStateInfo: PlaybackStateInfo) = listener?.onDidUpdatePlaybackState(playbackStateInfo)

    /**
     * State priority is buffering, then playing, then position 0 as STOPPED, otherwise PAUSED. For
     * example, a paused player at 0 ms reports STOPPED. Speed is reported as 0 whenever the player
     * is not playing.
     */
    internal fun playbackStateInfo(mediaPlayerWrapper: MediaPlayerWrapper): PlaybackStateInfo {
        val currentEntryIndex = currentTocEntry?.index ?: -1
        val currentPosition = mediaPlayerWrapper.currentPosition
        val duration = mediaPlayerWrapper.duration
        val state = when {
            isBuffering -> PlaybackStateCompat.STATE_BUFFERING
            mediaPlayerWrapper.isPlaying -> PlaybackStateCompat.STATE_PLAYING
            mediaPlayerWrapper.currentPosition == 0 -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        val playbackSpeed =
            if (mediaPlayerWrapper.isPlaying) mediaPlayerWrapper.playbackParams?.speed
                ?: 0f else 0f
        val guid = currentTocEntry?.guid
        return PlaybackStateInfo(
            currentEntryIndex,
            currentPosition,
            duration,
            state,
            playbackSpeed,
            guid
        ).also {
            lastPlaybackState = it
        }
    }

    /**
     * Stops playback and prepares the first entry, so the book rests at its start.
     * onBookDidComplete fires at once for an empty TOC, otherwise only after that preparation
     * succeeds.
     */
    private fun albumCompleted(listener: Listener?, toc: Toc, playbackStateInfo: PlaybackStateInfo?) {
        listener?.onBookWillComplete(playbackStateInfo)
        stop()

        var first = toc.entries.firstOrNull() ?: run {
            listener?.onBookDidComplete()
            return
        }

        prepareTocEntry(first).success {
            listener?.onBookDidComplete()
        }
    }

    /**
     * Given to every wrapper. It drops the failed player and prepares the same entry again,
     * seeking to the last snapshot's position only if that snapshot belongs to this entry. For
     * example, a snapshot for entry 2 at 61000 ms restores 61000, and a snapshot for another entry
     * restores 0. Playback is not resumed.
     */
    private fun errorCallback(): (Exception) -> Unit = { error: Exception ->
        mediaPlayer = null
        currentTocEntry?.let { tocEntry ->
            val lastPlaybackState = lastPlaybackState
            val restoredPosition = if (lastPlaybackState != null && tocEntry.index == lastPlaybackState.currentTocEntryIndex) {
                lastPlaybackState.position
            } else {
                0
            }

            listener?.onDidResetDueToError(error, this.lastPlaybackState)
            prepareTocEntry(tocEntry).success {
                seekTo(restoredPosition.toLong()).success {
                    sendPlaybackStateInfo()
                }
            }
        }
    }

    /**
     * Stops the old player, prepares the entry and then calls play(), which finds the new subject
     * set and starts it when ready.
     */
    private fun playFromTocEntry(tocEntry: TocEntry): Single<Unit> {
        Log.debug { tocEntry.toString() }
        stop()
        return prepareTocEntry(tocEntry).flatMap {
            play()
        }.map { Unit }
    }

    /**
     * Subscribed to every preparation subject. PlayerNotUsable only means the request was
     * superseded, so it is not reported. Known error types get diagnostic metadata, and all others
     * are reported as PLAYER_SETUP with no state.
     */
    private fun handlePrepareError(throwable: Throwable) {
        Log.error(throwable)
        if (throwable is AudiobooksError.PlayerNotUsable) {
            Log.debug("Player discarded before it became usable")
            return
        }
        val metadata: HashMap<String, String>? = run {
            when (throwable) {
                is DownloadError -> hashMapOf<String, String>(
                    "URL" to throwable.url.toString(),
                    "Exception cause" to (throwable.cause?.toString() ?: ""),
                    "Exception cause message" to (throwable.cause?.message ?: "")
                )
                is AudiobooksError.BadHttpStatus -> hashMapOf<String, String>(
                    "URL" to throwable.url.toString(),
                    "Status code" to throwable.statusCode.toString()
                )
                is AudiobooksError.BadResponse -> hashMapOf<String, String>(
                    "URL" to throwable.url.toString(),
                    "Response contents" to throwable.response,
                    "Status code" to throwable.statusCode.toString(),
                    "Exception cause" to (throwable.exception?.toString() ?: ""),
                    "Exception cause message" to (throwable.exception?.message ?: "")
                )
                is AudiobooksError.TrackNotFound -> hashMapOf<String, String>(
                    "Track GUID" to throwable.trackGuid.toString()
                )
                else -> null
            }
        }

        listener?.onPermanentPlayerError(
            throwable,
            playbackStateInfo = null,
            errorSource = ErrorSource.PLAYER_SETUP,
            metadata = metadata
        )
    }

    /**
     * Runs on Player.STATE_ENDED. It needs a ready wrapper, its player, a TOC and a current entry,
     * and quietly does nothing without any of them.
     */
    internal fun onPlaybackEnded() {
        val mediaPlayerWrapper = mediaPlayer?.value ?: run {
            Log.error { "No player active." }
            return
        }
        val player = mediaPlayerWrapper.mediaPlayer ?: run {
            Log.error { "No player in wrapper." }
            return
        }

        val toc = toc ?: return
        val currentTocEntry = currentTocEntry ?: return
        val nextTocEntry = toc.nextTocEntry(currentTocEntry)
        val listener = listener

        Log.debug { "Current TOC entry: $currentTocEntry" }
        Log.debug { "Next TOC entry: $nextTocEntry" }
        Log.debug { "Media player duration of current entry (milliseconds): ${player.duration}" }
        // TOC durations are in seconds, so they are multiplied by 1000 to compare with the
        // player's milliseconds.
        Log.debug { "Expected duration (milliseconds): ${currentTocEntry.duration * 1000}" }
        Log.debug { "Current position (milliseconds): ${player.currentPosition}" }

        // Detached before advancing, so events from the finished player cannot trigger this method
        // again.
        playerEventListener?.let(player::removeListener)
        playerEventListener = null

        if (nextTocEntry != null) {
            Log.debug { "Playing next entry" }
            val playbackState = playbackStateInfo(mediaPlayerWrapper)
            listener?.onTrackWillComplete(playbackState)

            // onTrackDidComplete is sent whether playing the next entry succeeded or failed.
            playFromTocEntry(nextTocEntry).always { _, _ ->
                listener?.onTrackDidComplete(nextTocEntry)
            }
        } else {
            Log.debug { "Book completed" }
            albumCompleted(listener, toc, playbackStateInfo(mediaPlayerWrapper))
        }
    }

    /**
     * Runs on the UI scheduler after the metadata provider answers. It returns early when the
     * subject already completed, for example when a newer request failed it with PlayerNotUsable,
     * so no player is built for a stale entry.
     */
    private fun prepareMediaPlayer(
        dataSourceFactory: DataSource.Factory,
        tocEntry: TocEntry,
        mediaItemWrapper: MediaItemWrapper,
        drmSessionManagerFactory: DrmSessionManagerFactory,
        token: String?,
        completionSingle: SingleSubject<MediaPlayerWrapper>
    ) {
        if (completionSingle.isCompleted) return
        RichieErrorReporting.addBreadcrumb("Preparing player for TOC entry: ${tocEntry.guid}")

        // The event listener is attached before prepare() so the initial buffering and ready
        // transitions are seen. Network wake mode keeps the device and Wi-Fi awake while
        // streaming.
        val mediaPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    dataSourceFactory,
                    DefaultExtractorsFactory()
                )
            )
            .setLoadControl(loadControl())
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .apply {
                playerEventListener().also {
                    addListener(it)
                    playerEventListener = it
                }
            }

        try {
            // MP3 uses a progressive source. DASH may add a DRM session manager, using the media
            // item's scheme or Widevine when none is given.
            val mediaSource = when (mediaItemWrapper.audioAsset.audioFormat) {
                AudioFormat.MP3 -> {
                    val extractorsFactory = DefaultExtractorsFactory()
                    ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(mediaItemWrapper.mediaItem)
                }
                AudioFormat.DASH -> {
                    DashMediaSource.Factory(dataSourceFactory).apply {
                        if (mediaItemWrapper.audioAsset.hasDrm) {
                            // Prepare for using DRM with audio
                            val uuid = mediaItemWrapper.mediaItem.localConfiguration?.drmConfiguration?.scheme ?: C.WIDEVINE_UUID
                            val drmSessionManagerProvider = drmSessionManagerFactory.drmSessionManagerProvider(
                                token,
                                mediaItemWrapper.audioAsset,
                                uuid,
                                mediaItemWrapper.localLicense
                            )
                            setDrmSessionManagerProvider(drmSessionManagerProvider)
                        }
                    }.createMediaSource(mediaItemWrapper.mediaItem)
                }
            }

            mediaPlayer.addMediaSource(mediaSource)
            mediaPlayer.prepare()
            RichieErrorReporting.addBreadcrumb("Prepared player for TOC entry: ${tocEntry.guid}")
            // Completing here hands the ready player to every chained command and attaches
            // errorCallback for later playback failures.
            completionSingle.onSuccess(MediaPlayerWrapper(mediaPlayer, errorCallback()))
        } catch (e: Exception) {
            RichieErrorReporting.addBreadcrumb("Could not create player for TOC entry: ${tocEntry.guid}")
            mediaPlayer.release()
            if (!completionSingle.isCompleted) {
                completionSingle.onError(e)
            }
        }
    }

    /**
     * Starts an asynchronous preparation of the entry and returns its subject at once. The entry,
     * the subject and a CONNECTING state are published before any player exists.
     */
    private fun prepareTocEntry(nextTocEntry: TocEntry): Single<MediaPlayerWrapper> {
        Log.debug { nextTocEntry.toString() }
        RichieErrorReporting.addBreadcrumb("Preparing TOC entry: ${nextTocEntry.guid}")

        // Fails the superseded pending request so that commands waiting on it end, and
        // handlePrepareError ignores this error.
        mediaPlayer?.also { completionSingle ->
            if (!completionSingle.isCompleted) {
                completionSingle.onError(AudiobooksError.PlayerNotUsable)
            }
        }

        release()
        // Captured before the switch so the connecting state can tell whether the same entry is
        // being prepared again.
        val startingTocEntry = currentTocEntry
        currentTocEntry = nextTocEntry
        isBuffering = false

        val completionSingle = SingleSubject.create<MediaPlayerWrapper>()
        // Subscribed before anything can complete the subject, so every failure reaches
        // handlePrepareError.
        completionSingle.subscribeBy(onError = { handlePrepareError(it) })
        mediaPlayer = completionSingle

        // Full metadata carries one flag for the whole book, while PerTrack looks up this entry's
        // GUID. Anything else, or a missing track, counts as not free, so a token is requested.
        val tocEntryFreelyAvailable = when (val metadata = metadata) {
            is PlaybackMetadata.Full -> metadata.isFreelyAvailable
            is PlaybackMetadata.PerTrack -> metadata.tracks[nextTocEntry.guid]?.isFreelyAvailable ?: false
            else -> false
        }

        val tokenSingle: Single<Optional<String>> = if (!tocEntryFreelyAvailable) {
            Provider.tokenProvider.single.flatMap { tokenProvider ->
                tokenProvider.token(
                    TokenProvider.RequestReason.NoToken(),
                    TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO
                )
            }
        } else {
            Single.just(Optional(null))
        }

        tokenSingle
            .flatMap { token -> Provider.bookMetadataProvider.single.flatMap { it.prepareTocEntry(token, nextTocEntry) } }
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onError = {
                    Log.error(it)
                    RichieErrorReporting.addBreadcrumb("Failed to prepare player for TOC entry: ${nextTocEntry.guid}")
                    if (!completionSingle.isCompleted) {
                        completionSingle.onError(it)
                    }
                    if (mediaPlayer === completionSingle) {
                        mediaPlayer = null
                    }
                },
                onSuccess = { (mediaItemWrapper, dataSourceFactory, drmSessionManagerFactory, token) ->
                    prepareMediaPlayer(dataSourceFactory, nextTocEntry, mediaItemWrapper, drmSessionManagerFactory, token.value, completionSingle)
                }
            )

        // The connecting state shows playbackPositionOnError only when the same entry is prepared
        // again, and 0 otherwise. The duration converts seconds to milliseconds, for example 754
        // to 754000.
        var position = 0
        if (nextTocEntry.isSameEntry(startingTocEntry)) {
            position = playbackPositionOnError ?: 0
        }
        sendPlaybackStateInfo(PlaybackStateInfo(nextTocEntry.index, position, nextTocEntry.duration * 1000, PlaybackStateCompat.STATE_CONNECTING, 0f, nextTocEntry.guid))

        return completionSingle
    }

    /**
     * Buffering starts on STATE_BUFFERING, STATE_ENDED advances the book, and other states end
     * buffering without restart. A change in playing ends buffering with restart set. A state
     * update follows each event.
     */
    private fun playerEventListener() = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            Log.debug("Playback state changed: $playbackState")
            when (playbackState) {
                Player.STATE_BUFFERING -> handleBuffering(true, false)
                Player.STATE_ENDED -> onPlaybackEnded()
                else -> handleBuffering(false, false)
            }
            sendPlaybackStateInfo()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            Log.debug("Is playing state changed to: $isPlaying")
            handleBuffering(false, true)
            sendPlaybackStateInfo()
        }

        // A failed player (a refused DRM licence, a failed load) is released and reported as a permanent error.
        override fun onPlayerError(error: PlaybackException) =
            AudiobookAudioPlayerPlayerEventListener(this@AudiobookAudioPlayer).onPlayerError(error)
    }

    /**
     * Calls the listener only when the flag actually changes, so repeated buffering events produce
     * one start and one end.
     */
    internal fun handleBuffering(buffering: Boolean, restart: Boolean) {
        if (buffering) {
            if (!isBuffering) {
                Log.debug { "Buffering start" }
                isBuffering = true
                listener?.onDidStartBuffering()
            }
        } else {
            if (isBuffering) {
                Log.debug { "Buffering end" }
                isBuffering = false
                listener?.onDidEndBuffering(restart)
            }
        }
    }
}
