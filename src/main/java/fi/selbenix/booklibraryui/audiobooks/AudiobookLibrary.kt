package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Single

/**
 * The audiobook library: the audiobooks (books, albums, playlists) made in it by guid, the
 * [trackStore] their tracks live in, and the one [AudiobookPlayer] that plays at a time. The
 * player's state changes reach every listener added with [addPlayerEventListener]. Used on the
 * main thread.
 */
class AudiobookLibrary(
    private val context: Context,
    val trackStore: TrackStore,
    private val audiobookFactory: AudiobookFactory,
    /** How far rewind and fast-forward jump, in seconds. */
    private val skipDurationSeconds: Int,
) {
    private var player: AudiobookPlayer? = null
    /** The audiobooks made in the library, by guid. */
    internal val audiobooks = mutableMapOf<Guid, Audiobook>()
    private val playerEventListeners = mutableSetOf<PlayerEventListener>()

    /**
     * Succeeds once the library's audiobooks are available. They are made in this run and kept
     * in memory (the track store keeps no copy on disk), so there is nothing to wait for.
     */
    val audiobookLoadingCompleted: Single<Unit> = Single.just(Unit)

    /**
     * Would find the audiobooks of earlier runs; the track store keeps no copy on disk, so there
     * are none and [audiobookLoadingCompleted] has succeeded already.
     */
    fun startLoadingAudiobooksFromDisk() = Unit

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
            audiobook,
            AudiobookAudioPlayer(context.applicationContext, skipDurationSeconds),
            metadata ?: PlaybackMetadata.Full(isFreelyAvailable = false),
            onStateChanged = { changed, state ->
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
}
