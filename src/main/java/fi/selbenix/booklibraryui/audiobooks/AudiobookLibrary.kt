package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.concurrent.Executor

/**
 * The audiobook library: the audiobooks (books, albums, playlists, podcasts) made in it by guid,
 * the [trackStore] their tracks live in (on disk, so the items of earlier runs come back with
 * [startLoadingAudiobooksFromDisk]), and the one [AudiobookPlayer] that plays at a time. The
 * player's state changes reach every listener added with [addPlayerEventListener]; its analytics
 * events, which the playback service broadcasts, every listener added with
 * [addPlayerAnalyticsEventListener]. Used on the main thread.
 */
class AudiobookLibrary(
    private val audiobookFactory: AudiobookFactory,
    private val fileExecutor: Executor,
    private val uiExecutor: Executor,
    private val context: Context,
    val trackStore: TrackStore,
    private val migrations: Migrations?,
) {
    private var player: AudiobookPlayer? = null
    /** The audiobooks made in the library, by guid. */
    internal val audiobooks = mutableMapOf<Guid, Audiobook>()
    private val playerEventListeners = mutableSetOf<PlayerEventListener>()
    private val loadingCompleted = SingleSubject.create<Unit>()
    private var loadingStarted = false

    /** Succeeds once the audiobooks of earlier runs are back in the library. */
    val audiobookLoadingCompleted: Single<Unit> = loadingCompleted

    /**
     * Brings back the audiobooks stored in earlier runs (their albums and tracks, read on the file
     * executor); [audiobookLoadingCompleted] succeeds when they are in the library. Once only.
     */
    fun startLoadingAudiobooksFromDisk() {
        Assertions.assertMainThread()
        if (loadingStarted) return
        loadingStarted = true
        Single.fromCallable {
            val stored = trackStore.restore()
            migrations?.migrateGuidCoverFilesToUrlHashCoverFiles(stored.map { it.first })
            stored.mapNotNull { (album, tracks) -> audiobookFactory.audiobookFromTracks(tracks, album) }
        }
            .subscribeOn(Schedulers.from(fileExecutor))
            .observeOn(Schedulers.from(uiExecutor))
            .subscribeBy(
                onSuccess = { loaded ->
                    loaded.forEach { audiobooks.putIfAbsent(it.guid, it) }
                    Log.debug { "Audiobooks loaded: ${loaded.size}" }
                    loadingCompleted.onSuccess(Unit)
                },
                onError = {
                    Log.warn(it)
                    loadingCompleted.onSuccess(Unit)
                },
            )
    }

    /** The audiobook of [guid]: one made in the library, or the one loaded in the live player. */
    fun audiobook(guid: Guid): Audiobook? =
        audiobooks[guid] ?: player?.takeIf { !it.invalidated && it.audiobook.guid == guid }?.audiobook

    /** A new, empty audiobook for [guid]; null when the library already has one. */
    fun createAudiobook(guid: Guid): Audiobook? {
        Assertions.assertMainThread()
        if (audiobook(guid) != null) return null
        return audiobookFactory.newAudiobook(guid).also { audiobooks[guid] = it }
    }

    /** Removes the audiobook of [guid]: its player stops, and its tracks leave the track store. */
    fun deleteAudiobook(guid: Guid) {
        Assertions.assertMainThread()
        val audiobook = audiobook(guid) ?: return
        audiobooks.remove(guid)
        player?.takeIf { it.audiobook.guid == guid }?.invalidate()
        trackStore.delete(guid, audiobook.tracks.map { it.guid })
        audiobook.invalidate()
    }

    fun addPlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.add(listener)
    }

    fun removePlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.remove(listener)
    }

    /** [listener] hears of the player's analytics events from now on. */
    fun addPlayerAnalyticsEventListener(listener: PlayerAnalyticsEventReceiver.Listener) {
        PlayerAnalyticsEventReceiver(listener).register(context)
    }

    /** The live (not invalidated) player, whichever audiobook it plays; null when none. */
    val livePlayer: AudiobookPlayer?
        get() = player?.takeIf { !it.invalidated }

    /** Whether [audiobook] has a live (not invalidated) player. */
    fun hasAudiobookPlayer(audiobook: Audiobook): Boolean {
        val current = player ?: return false
        return current.audiobook.guid == audiobook.guid && !current.invalidated
    }

    /**
     * The player of [audiobook]: the live one if it has one (taking [metadata] when given), else a
     * new one, which replaces (and invalidates) the player of any other audiobook. A new player
     * is prepared at [position] when one is given. Without metadata a new player treats the item
     * as one whole that is not freely available.
     */
    fun audiobookPlayer(audiobook: Audiobook, position: Position? = null, metadata: PlaybackMetadata? = null): AudiobookPlayer {
        Assertions.assertMainThread()
        player?.takeIf { hasAudiobookPlayer(audiobook) }?.let { current ->
            metadata?.let { current.metadata = it }
            return current
        }
        player?.invalidate()
        return AudiobookPlayer(
            context.applicationContext,
            audiobook,
            AudiobookAudioPlayer(context.applicationContext, SKIP_DURATION_SECONDS),
            metadata ?: PlaybackMetadata.Full(isFreelyAvailable = false),
            onStateChanged = { changed, state ->
                // The playback service keeps a playing player going in the background.
                if (state == PlayerEventListener.State.PLAYING) AudiobookPlayerService.start(context)
                // A copy, so a listener may remove itself while it is called.
                playerEventListeners.toList().forEach { it.onPlaybackStateChanged(changed, state) }
            },
            onInvalidated = { invalidated ->
                if (player === invalidated) {
                    player = null
                }
            }
        ).also { newPlayer ->
            player = newPlayer
            position?.let { newPlayer.prepareForPlaybackAtPosition(it, false) }
        }
    }

    private companion object {
        /** How far rewind and fast-forward jump. */
        const val SKIP_DURATION_SECONDS = 15
    }
}
