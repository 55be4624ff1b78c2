/*
 * Decides where audiobook playback should start by weighing this device's position (the library's
 * stored position, or else the one synced from this device) against the latest position synced
 * from another device. The public overloads resolve which guid holds the positions, album or
 * per-track, and the private overload reads the library asynchronously and emits one
 * ListeningBehavior through a SingleSubject. behaviorForPositions in the companion makes the
 * actual choice: show the player at one position, or prompt the user. play() runs this flow for a
 * live player and either opens the choice alert or toggles playback, except for music, which
 * toggles at once.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.ListeningBehavior
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.PlaybackMetadata
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionChoicePrompt
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackAvailable
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlin.math.abs

class ListeningPositionController : SyncedAudioPositionController {
    private val bookLibrary: BookLibrary

    constructor(bookLibrary: BookLibrary) {
        this.bookLibrary = bookLibrary
    }

    /**
     * Uses the entry's guid as the album id and resolves playback info through the entry itself.
     */
    fun listeningBehaviorForBookLibraryEntry(
        bookLibraryEntry: BookLibraryEntry,
        playbackMetadata: PlaybackMetadata,
        position: Position?
    ): Single<ListeningBehavior> {
        return listeningBehaviorForAudiobook(
            bookLibraryEntry.guid,
            { bookLibraryEntry.playbackInfoAtPosition(it) },
            playbackMetadata,
            position
        )
    }

    fun listeningBehaviorForAudiobook(
        albumGuid: Guid,
        playbackInfoAccess: (Position) -> PositionPlaybackInfo?,
        playbackMetadata: PlaybackMetadata,
        position: Position?
    ): Single<ListeningBehavior> {
        // Per-track metadata keeps positions under the id of the track, not the album
        val (guid, isPerTrack) = when (playbackMetadata) {
            is PlaybackMetadata.Full -> Pair(albumGuid, false)
            is PlaybackMetadata.PerTrack -> Pair(
                if (position != null) {
                    // The requested fileIndex must be a valid index into trackIds, so each track's
                    // positions are read under that track's own id.
                    playbackMetadata.trackIds[position.fileIndex]
                } else {
                    // With no requested position the first track's id is used, and an empty
                    // trackIds list makes first() throw.
                    playbackMetadata.trackIds.first()
                },
                true
            )
        }
        return listeningBehaviorForAudiobook(
            guid,
            playbackInfoAccess,
            isPerTrack,
            position
        )
    }

    private fun listeningBehaviorForAudiobook(
        guid: Guid,
        playbackInfoAccess: (Position) -> PositionPlaybackInfo?,
        isPerTrack: Boolean,
        position: Position?
    ): Single<ListeningBehavior> {
        // The subject is returned straight away and emits a single value once the library's
        // positions callback runs.
        SingleSubject.create<ListeningBehavior>().run {
            this@ListeningPositionController.bookLibrary.positions(guid) { _, storedPosition, _ ->
                val positionSyncService = Provider.positionSyncService.get()?.value
                // The other-device position is looked up only when the guid has a uuid and the
                // sync service is available. A requested fileIndex replaces the synced one, so a
                // synced position in file 3 with a request for file 1 is judged in file 1.
                val syncedPositionOnOtherDevice: Position? = guid.uuid?.let { uuid ->
                    positionSyncService?.latestAudioPositionOnOtherDevice(uuid)?.let {
                        it.copy(position?.fileIndex ?: it.fileIndex)
                    }
                }
                // Becomes PositionPlaybackNotAvailable both when there is no synced position and
                // when the access function returns null for it.
                val playbackInfo: PositionPlaybackInfo =
                    syncedPositionOnOtherDevice?.let { playbackInfoAccess(it) }
                        ?: PositionPlaybackNotAvailable
                // The position stored in the library wins over the one synced from this device
                val localPositionSource: Position? = storedPosition
                    ?: guid.uuid?.let { positionSyncService?.latestAudioPositionOnThisDevice(it) }
                // Applies the same fileIndex override as the synced position, so both sides are
                // compared within the same file.
                val localPosition: Position? = localPositionSource?.let {
                    it.copy(position?.fileIndex ?: it.fileIndex)
                }
                val localPlaybackInfo: PositionPlaybackInfo =
                    localPosition?.let { playbackInfoAccess(it) }
                        ?: PositionPlaybackNotAvailable
                this.onSuccess(
                    behaviorForPositions(
                        localPosition?.let { it.copy(position?.fileIndex ?: it.fileIndex) },
                        syncedPositionOnOtherDevice?.let { it.copy(position?.fileIndex ?: it.fileIndex) },
                        localPlaybackInfo,
                        playbackInfo,
                        isPerTrack,
                        position
                    )
                )
            }
            return this
        }
    }

    override fun play(activity: Activity, audiobookPlayer: AudiobookPlayer) {
        if (audiobookPlayer.kind == Kind.MUSIC) {
            audiobookPlayer.togglePlay()
            return
        }
        val playbackMetadata: PlaybackMetadata = audiobookPlayer.metadata
        var startPlaying: Position? = null
        if (playbackMetadata is PlaybackMetadata.PerTrack) {
            val currentTocEntryIndex: Number? = audiobookPlayer.currentTocEntryIndex
            if (currentTocEntryIndex != null) {
                // Starts from offset 0 of the current TOC entry, so the lookup and any per-track
                // id follow the track now playing.
                startPlaying = Position(currentTocEntryIndex.toInt(), 0L, 0.0)
            }
        } else if (playbackMetadata !is PlaybackMetadata.Full) {
            // Any metadata variant other than PerTrack or Full is rejected before the lookup
            // starts.
            throw NoWhenBranchMatchedException()
        }
        this.listeningBehaviorForAudiobook(
            audiobookPlayer.guid,
            { audiobookPlayer.audiobook.playbackInfoAtPosition(it) },
            audiobookPlayer.metadata,
            startPlaying
        ).subscribeBy { listeningBehavior ->
            when (listeningBehavior) {
                is ListeningBehaviorPromptForPositionChoice -> {
                    // The alert emits the position the user picked, and the player is prepared at
                    // it.
                    SyncedAudioPositionAlertFactory.alertForPositionChoice(
                        listeningBehavior.prompt,
                        activity
                    ).subscribeBy { chosenPosition ->
                        audiobookPlayer.prepareForPlaybackAtPosition(chosenPosition, true)
                    }
                }
                is ListeningBehaviorShowPlayer -> {
                    // The position carried by ListeningBehaviorShowPlayer is not read here;
                    // playback only toggles when the player reports it can start.
                    if (audiobookPlayer.canStartPlaying) {
                        audiobookPlayer.togglePlay()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Needs both positions non-null and both playback infos available before offering a
         * choice; every other case falls through to a ShowPlayer result.
         */
        internal fun behaviorForPositions(
            localPosition: Position?,
            syncedPositionOnOtherDevice: Position?,
            localPlaybackInfo: PositionPlaybackInfo,
            syncedPlaybackInfo: PositionPlaybackInfo,
            isPerTrack: Boolean = false,
            defaultPosition: Position? = null
        ): ListeningBehavior {
            if (localPosition != null && syncedPositionOnOtherDevice != null && localPlaybackInfo is PositionPlaybackAvailable && syncedPlaybackInfo is PositionPlaybackAvailable) {
                val localDuration: Long
                val syncedDuration: Long
                // Per-track playback compares offsets within the audio file, while full playback
                // compares offsets across the whole audiobook.
                if (isPerTrack) {
                    localDuration = localPlaybackInfo.intraAudioFilePositionMillis
                    syncedDuration = syncedPlaybackInfo.intraAudioFilePositionMillis
                } else {
                    localDuration = localPlaybackInfo.audiobookPositionMillis
                    syncedDuration = syncedPlaybackInfo.audiobookPositionMillis
                }
                // Positions this close are treated as the same, so no choice is offered
                if (abs(localDuration - syncedDuration) < 5000L) {
                    var chosenPosition: Position = localPosition
                    // Picks the earlier of the two, with ties going to local: local 120000 ms and
                    // synced 117000 ms differ by 3000, below 5000, so the synced position is
                    // shown.
                    if (syncedDuration < localDuration) {
                        chosenPosition = syncedPositionOnOtherDevice
                    }
                    return ListeningBehaviorShowPlayer(chosenPosition)
                }
                // A gap of 5000 ms or more reaches this point, for example local 120000 against
                // synced 60000, and both positions and offsets go into the prompt.
                return ListeningBehaviorPromptForPositionChoice(
                    PositionChoicePrompt(
                        localPosition,
                        localDuration,
                        syncedPositionOnOtherDevice,
                        syncedDuration
                    )
                )
            }
            // Only the local position is playable.
            if (localPosition != null && (syncedPositionOnOtherDevice == null || syncedPlaybackInfo !is PositionPlaybackAvailable) && localPlaybackInfo is PositionPlaybackAvailable) {
                return ListeningBehaviorShowPlayer(localPosition)
            }
            // This covers a local position that is not playable, and a missing or unplayable
            // synced position, and falls back to the caller's default or to the beginning.
            if (localPosition != null || syncedPositionOnOtherDevice == null || syncedPlaybackInfo !is PositionPlaybackAvailable) {
                return ListeningBehaviorShowPlayer(defaultPosition ?: Position.beginning)
            }
            // Only reached when there is no local position and the synced one is playable.
            return ListeningBehaviorShowPlayer(syncedPositionOnOtherDevice)
        }
    }
}
