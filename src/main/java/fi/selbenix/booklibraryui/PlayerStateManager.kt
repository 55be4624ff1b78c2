/*
 * Keeps the current audiobook playback state in memory and saves it through PlayerStateStore.
 * start loads any saved state in the background, exposing that work as stateLoaded, and subscribes
 * to player updates. Each update cancels pending periodic saves. It then saves once, repeats the
 * save every 10 s while playing, or clears the state when the player reports NONE. playerState
 * stays null until the load finishes or a save runs.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import fi.selbenix.booklibraryui.model.ItemProvider

class PlayerStateManager(
    private val scope: CoroutineScope,
    private val store: PlayerStateStore,
    private val itemProvider: ItemProvider,
    private val stateObservable: Observable<AudioPlayerGateway.StateContainer>,
    private val disposeBag: CompositeDisposable
) {
    var playerState: PlayerState? = null
        private set
    var stateLoaded: Deferred<Unit>? = null
        private set
    /**
     * Main-looper handler used only to schedule the repeated saves in save; onStateUpdate empties
     * it on every update.
     */
    private var pollingHandler = AndroidVersionUtils.mainLooperHandler()

    fun onStateUpdate(update: AudioPlayerGateway.StateContainer) {
        // Clearing first ends the previous save chain, so at most one chain is pending at any
        // time.
        pollingHandler.removeCallbacksAndMessages(null)

        // An update without a player does nothing more, although any running chain was still
        // stopped above.
        val player = update.audiobookPlayer ?: return
        when (update.state) {
            PlayerEventListener.State.PLAYING -> {
                save(player, continuous = true)
            }
            PlayerEventListener.State.PAUSED,
            PlayerEventListener.State.STOPPED -> {
                save(player, continuous = false)
            }
            // NONE drops the in-memory state and deletes the file on disk.
            PlayerEventListener.State.NONE -> {
                playerState = null
                store.clear()
            }
            PlayerEventListener.State.UNKNOWN -> {
                // ignore
            }
        }
    }

    fun start() {
        // Callers can await stateLoaded before reading playerState.
        stateLoaded = scope.asyncWithOuterScope {
            playerState = store.load()
            Log.debug { "Player state loaded: $playerState" }
        }

        // The subscription lives until disposeBag is disposed.
        stateObservable.subscribeBy { onStateUpdate(it) }.disposeIn(disposeBag)
    }


    /**
     * Returns early with a warning when the TOC entry, position or library item is missing.
     * Because the reschedule comes last, an early return also ends a continuous chain.
     */
    private fun save(player: AudiobookPlayer, continuous: Boolean) {
        val tocEntry = player.currentTocEntry
        if (tocEntry == null) {
            Log.warn { "Could not get current TOC entry" }
            return
        }

        val position = player.playbackState?.position
        if (position == null) {
            Log.warn { "Could not get playback position" }
            return
        }

        val itemGuid = player.guid
        val item = itemProvider.item(itemGuid)
        if (item == null) {
            Log.warn { "No item found for guid: $itemGuid" }
            return
        }

        // bufferedPosition is always stored as 0.0; only the TOC index and the position in the
        // file are saved.
        val newState = PlayerState(
            guid = itemGuid,
            kind = item.kind,
            position = Position(
                index = tocEntry.index,
                positionInFile = position,
                bufferedPosition = 0.0,
            ),
            isShuffled = player.isShuffled,
            repeatMode = player.repeatMode,
        )

        // Memory is updated at once, while store.save only launches the disk write and does not
        // wait for it.
        playerState = newState
        store.save(newState)

        if (continuous) {
            // While playing, save again every 10 s from the same player. Each run reads the
            // player's current position, and the chain continues until the next update clears the
            // handler.
            pollingHandler.postDelayed(10_000) { save(player, continuous = true) }
        }
    }
}
