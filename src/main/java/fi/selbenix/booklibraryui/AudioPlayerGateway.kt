package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Passes the audiobook players' playback state on to the miniplayers, and their clicks back to
 * the library. The latest state is replayed to each new subscriber, so a miniplayer shown later
 * starts in the current state; before any playback it is NONE (no miniplayer shown).
 */
class AudioPlayerGateway(private val bookLibraryController: BookLibraryController) : PlayerEventListener {
    data class StateContainer(
        val audiobookPlayer: AudiobookPlayer?,
        val state: PlayerEventListener.State,
    )

    private val stateSubject: BehaviorSubject<StateContainer> =
        BehaviorSubject.createDefault(StateContainer(null, PlayerEventListener.State.NONE))

    val state: Observable<StateContainer> = stateSubject

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        stateSubject.onNext(StateContainer(audiobookPlayer, state))
    }

    /** Hides every miniplayer of player (its playback is stopped by the caller). */
    fun closeMiniplayers(player: AudiobookPlayer) {
        stateSubject.onNext(StateContainer(player, PlayerEventListener.State.NONE))
    }

    /** Opens the full player of the item with guid. */
    fun openPlayer(guid: Guid) {
        bookLibraryController.openAudioPlayerWithItemGuid(guid)
    }
}
