/*
 * Maps server playlist descriptions onto the audiobook library, keeping each playlist as a
 * music-kind audiobook under the playlist's guid. The sync calls first wait for the library's
 * loading-completed Single, then compare, create, update or delete audiobooks. Creating and
 * editing fetch track metadata over the network and turn it into item metadata in playlist order.
 * Download and state calls go to the matching audiobook, and opening either reuses a player for
 * the playlist or asks the optional opening hook, given network availability, before starting the
 * player activity.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

/**
 * Simple gateway that acts as an entry points into audiobooks library to play playlists
 */

internal class PlaylistsAudiobooksGateway constructor(
    private val audiobookLibrary: AudiobookLibrary,
    private val trackMetadataNetworking: TrackMetadataNetworking,
    private val coverInfoProvider: CoverInfoProvider,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpening: BookOpening?,
    private val networkStateProvider: NetworkStateProvider
) {
    /**
     * The create, edit and delete chains are built on this Single, so the library lookups inside
     * them run only after the library reports loading complete.
     */
    private val audiobooksLoaded = audiobookLibrary.audiobookLoadingCompleted

    /**
     * Diffs remote playlists against the library and disk. Example: remote [A, B] and disk [B, C]
     * deletes C, creates A if the library has no audiobook for it, and edits B if its track list
     * differs. With the default empty disk list nothing is deleted.
     */
    fun verifyPlaylists(playlists: List<PlaylistResponse>, playlistsOnDisk: List<PlaylistResponse> = emptyList()): Single<Unit> =
        audiobooksLoaded.flatMap {
            val remoteGuidList = playlists.map { it.guid }
            val guidsOnDisk = playlistsOnDisk.map { it.guid }

            val playlistToDelete = guidsOnDisk.filterNot { remoteGuidList.contains(it) }
            val playlistToCreate = mutableListOf<PlaylistResponse>()
            val playlistToEdit = mutableListOf<Pair<PlaylistResponse, Audiobook>>()

            playlists.forEach { playlist ->
                audiobookLibrary.audiobook(playlist.guid)?.let { audiobook ->
                    val audiobookTrackGUIDs = audiobook.tracks.map { it.guid }

                    // List equality checks order and repeats, so reordering tracks alone causes an
                    // edit.
                    if (audiobookTrackGUIDs != playlist.tracks) {
                        playlistToEdit.add(playlist to audiobook)
                    }
                } ?: run {
                    playlistToCreate.add(playlist)
                }
            }

            val creationSingle = createPlaylists(playlistToCreate)
            val editSingle = editPlaylists(playlistToEdit)
            val deletionSingle = deletePlaylists(playlistToDelete)

            // Completes once all three branches finish; an error in any branch fails the whole
            // call.
            Single.zip(creationSingle, editSingle, deletionSingle) { _, _, _ -> }
        }

    fun verifyLocalPlaylists(playlists: Map<Guid, PlaylistResponse>): Single<Unit> =
        audiobooksLoaded.flatMap {
            // The disk list is left empty, so this only creates and edits and never deletes; the
            // map keys are ignored.
            this.verifyPlaylists(playlists.values.toList())
        }.map {}

    fun download(playlistId: Guid, accessToken: String?): DownloadStartResult {
        val audiobook = audiobookLibrary.audiobook(playlistId) ?: return DownloadStartResult.AudiobookNotFoundError

        return when (audiobook.diskState) {
            Audiobook.DiskState.UNDOWNLOADED, Audiobook.DiskState.CREATED -> {
                // A null access token is passed on as an empty string.
                audiobook.startDownload(accessToken.orEmpty())
                DownloadStartResult.Started
            }
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                // A non-null loading state makes this call stop the ongoing load instead of
                // resuming it, so the same call both resumes and stops partial downloads.
                if (audiobook.loadingState == null) {
                    audiobook.continueDownload(accessToken.orEmpty())
                    DownloadStartResult.Started
                } else {
                    audiobook.stopLoading(false)
                    DownloadStartResult.Stopped
                }
            }

            Audiobook.DiskState.DOWNLOADED ->
                DownloadStartResult.Downloaded
        }
    }

    fun downloadState(playlistId: Guid): PlaylistDownloadState? =
        audiobookLibrary.audiobook(playlistId)?.let { PlaylistDownloadState(it.diskState, it.loadingState) }

    fun audiobookEvents(playlistId: Guid): Observable<Audiobook.Event>? =
        audiobookLibrary.audiobook(playlistId)?.events

    fun openPlaylist(
        context: Context,
        playlist: PlaylistResponse,
        startPlayback: Boolean,
        position: Position?
    ): Single<PlaylistOpeningPolicy> {
        // Both a missing audiobook and a missing player intent end as OpeningFailure without side
        // effects.
        val audiobook = audiobookLibrary.audiobook(playlist.guid) ?: return Single.just(PlaylistOpeningPolicy.OpeningFailure)
        val intent = audiobook.intentForPlayerActivity(context, position, playlist) ?: return Single.just(PlaylistOpeningPolicy.OpeningFailure)

        // Recorded before the policy check, so the access date changes even if opening is later
        // denied.
        lastAccessedStore.setLastAccessDate(listOf(playlist.guid))

        // Reuse a player that is already playing this playlist
        return existingPlayer(playlist.guid)?.takeIf { it.guid == playlist.guid }?.let { player ->
            position?.let {
                // A given position takes over from startPlayback; the playing state is then left
                // to the player.
                player.prepareForPlaybackAtPosition(position, true)
            } ?: run {
                // Toggles only from a stopped state, so a playlist already playing is never paused
                // here.
                if (!player.isPlaying && startPlayback)
                    player.togglePlay()
            }
            context.startActivity(intent)
            Single.just(PlaylistOpeningPolicy.Success)
        } ?: run {
            // Without a running player, the activity starts only when the policy is ALLOW; any
            // other policy is returned inside PolicyFailure.
            bookOpening(playlist).map { openingPolicy ->
                if (openingPolicy == BookOpeningPolicy.ALLOW) {
                    context.startActivity(intent)
                    PlaylistOpeningPolicy.Success
                } else
                    PlaylistOpeningPolicy.PolicyFailure(openingPolicy)
            }
        }
    }

    fun editPlaylist(
        playlist: PlaylistResponse
    ): Single<Unit> =
        audiobooksLoaded.flatMap {
            // A playlist with no audiobook yet is created instead of edited.
            audiobookLibrary.audiobook(playlist.guid)?.let { audiobook ->
                editPlaylist(playlist, audiobook)
            } ?: run {
                createPlaylist(playlist)
            }
        }.map { }

    /**
     * Metadata is fetched for distinct track guids, but item metadata is built over the full track
     * list, so repeated tracks stay in the playlist. Either failure below is thrown inside map and
     * reaches the caller as an error of the Single.
     */
    fun createPlaylist(
        playlist: PlaylistResponse
    ): Single<Audiobook> =
        audiobooksLoaded

            .map { playlist.tracks.distinct() }
            .flatMap { tracks ->
                trackMetadataNetworking.trackMetadata(tracks)
            }
            .map { metadata ->
                val playlistItemMetadata = playlistItemMetadataFromAudioItems(playlist, metadata)
                val audiobook = audiobookLibrary.createAudiobook(playlist.guid) ?: throw Exception("Could not create audiobook for playlist")

                if (!audiobook.createMetadata(playlistItemMetadata, playlist.revision, playlist.title, playlist.authorOrArtist.orEmpty(), coverInfoProvider.coverInfoForMetadata(playlist).url, kind = Kind.MUSIC))
                    throw Exception("Could not create audiobook for playlist")

                audiobook
            }

    private fun editPlaylist(
        event: PlaylistResponse,
        audiobook: Audiobook
    ): Single<Unit> =
        audiobooksLoaded

            .map { event.tracks.distinct() }
            .flatMap { tracks ->
                trackMetadataNetworking.trackMetadata(tracks)
            }
            .map { metadata ->
                val playlistItemMetadata = playlistItemMetadataFromAudioItems(event, metadata)

                // Unlike creation, the update also receives the playlist itself as source
                // metadata.
                if (!audiobook.updateMetadata(playlistItemMetadata, event.revision, event.title, event.authorOrArtist.orEmpty(), coverInfoProvider.coverInfoForMetadata(event).url, kind = Kind.MUSIC, sourceMetadata = event))
                    throw Exception("Could not update audiobook for playlist")
            }.map { }

    /**
     * Waits for loading before deleting, so deletePlaylists inherits that wait through this call.
     */
    fun deletePlaylist(playlistId: Guid): Single<Unit> =
        audiobooksLoaded.map {
            audiobookLibrary.deleteAudiobook(playlistId)
        }

    private fun createPlaylists(audiobooks: List<PlaylistResponse>): Single<Unit> =
        audiobooksLoaded.flatMap {
            if (audiobooks.isNotEmpty()) {
                val singles = audiobooks.map { createPlaylist(it) }

                // All creations are zipped, so one failed creation fails the batch; empty input
                // returns Unit at once instead of zipping no sources.
                Single.zip(singles) { }
            } else {
                Single.just(Unit)
            }
        }

    private fun editPlaylists(audiobooks: List<Pair<PlaylistResponse, Audiobook>>): Single<Unit> =
        audiobooksLoaded.flatMap {
            if (audiobooks.isNotEmpty()) {
                val singles = audiobooks.map { (playlist, audiobook) ->
                    editPlaylist(playlist, audiobook)
                }

                // Same pattern as createPlaylists: a single failed edit fails the batch.
                Single.zip(singles) { }
            } else {
                Single.just(Unit)
            }
        }

    /**
     * Builds no Single of its own; each deletion still waits on loading through deletePlaylist.
     */
    fun deletePlaylists(playlistIds: List<Guid>): Single<Unit> =
        if (playlistIds.isNotEmpty()) {
            val singles = playlistIds.map { deletePlaylist(it) }
            Single.zip(singles) {}
        } else {
            Single.just(Unit)
        }

    /**
     * Returns null when there is no audiobook or the library holds no player for it.
     */
    fun existingPlayer(playlistId: Guid): AudiobookPlayer? {
        val audiobook = audiobookLibrary.audiobook(playlistId) ?: return null
        if(!audiobookLibrary.hasAudiobookPlayer(audiobook)) return null
        return audiobookLibrary.audiobookPlayer(audiobook)
    }

    private fun bookOpening(playlist: PlaylistResponse): Single<BookOpeningPolicy> {
        // Offline state becomes a network-error denial that the hook may accept or override.
        val openPolicy: BookOpeningPolicy = if (!networkStateProvider.isInternetConnectionAvailable())
            BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR)
        else
            BookOpeningPolicy.ALLOW

        // Without a hook, opening is allowed even when offline.
        return bookOpening?.onWillOpenPlaylist(playlist, openPolicy) ?: Single.just(BookOpeningPolicy.ALLOW)
    }

    /**
     * Each track guid must appear in the fetched items: first throws if one is missing, and a null
     * audio asset fails the non-null assertion. The cover comes from the cover provider per track
     * guid.
     */
    private fun playlistItemMetadataFromAudioItems(playlist: PlaylistResponse, audioItem: List<AudioItem>): List<ItemMetadata> =
        playlist.tracks.map { trackentry ->
            val audioAsset = audioItem.first { it.guid == trackentry }

            ItemMetadata(
                title = audioAsset.title,
                artist = audioAsset.artist,
                guid = audioAsset.guid,
                coverImageUrl = coverInfoProvider.coverInfoForTrack(trackentry).url, // trackMetada does not return cover information
                audioAsset = audioAsset.audioAsset!!
            )
        }
}
