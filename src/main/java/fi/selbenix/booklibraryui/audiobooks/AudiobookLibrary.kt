package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.common.Assertions

/**
 * The audiobook library: the [trackStore] every audiobook's tracks live in, and the one
 * [AudiobookPlayer] that plays at a time. Used on the main thread.
 */
class AudiobookLibrary(
    private val context: Context,
    val trackStore: TrackStore,
    /** How far rewind and fast-forward jump, in seconds. */
    private val skipDurationSeconds: Int,
) {
    private var player: AudiobookPlayer? = null

    /** Whether [audiobook] has a live (not invalidated) player. */
    fun hasAudiobookPlayer(audiobook: Audiobook): Boolean {
        val current = player ?: return false
        return current.audiobook.guid == audiobook.guid && !current.invalidated
    }

    /**
     * The player of [audiobook]: the live one if it has one, else a new one, which replaces (and
     * invalidates) the player of any other audiobook.
     */
    fun audiobookPlayer(audiobook: Audiobook): AudiobookPlayer {
        Assertions.assertMainThread()
        player?.takeIf { hasAudiobookPlayer(audiobook) }?.let { return it }
        player?.invalidate()
        return AudiobookPlayer(audiobook, AudiobookAudioPlayer(context.applicationContext, skipDurationSeconds)) { invalidated ->
            if (player === invalidated) {
                player = null
            }
        }.also { player = it }
    }
}
