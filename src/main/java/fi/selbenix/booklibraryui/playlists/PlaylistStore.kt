/*
 * Keeps an in-memory map of playlists keyed by guid in step with a disk store, a network service
 * and an audiobooks gateway. load() fills the map from disk and then opens the
 * localPlaylistsLoaded gate, whether reading succeeded or not; refresh, edit, create and delete
 * chain on that gate before calling the network. Each changing path runs network, then gateway,
 * then disk, and only after all succeed updates the map and emits on didUpdate. The chains these
 * paths start are held in one CompositeDisposable that clear() empties.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context

import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import fi.selbenix.rxjava.subjects.SingleSubject

import java.net.URL

internal class PlaylistStore(
    private val networking: PlaylistsNetworking,
    private val diskStore: PlaylistsDiskStore,
    private val audiobooksGateway: PlaylistsAudiobooksGateway
) {
    /**
     * Replaced whole by load, refresh and clear; create, edit and delete change single entries in
     * place.
     */
    private var playlists = mutableMapOf<Guid, PlaylistResponse>()
    private val didUpdateSubject = PublishSubject.create<Unit>()
    /**
     * Set to true in load's doFinally, so refresh and the editing methods, which chain on its
     * single, can go ahead even when the disk read or verification failed.
     */
    private val localPlaylistsLoaded = ProviderSingleWrapper<Boolean>()
    /**
     * Holds the chains from refresh, editPlaylist, createPlaylist and deletePlaylist; clear()
     * disposes them all at once.
     */
    private val disposeBag = CompositeDisposable()

    val didUpdate: Observable<Unit>
        get() = didUpdateSubject

    /* reading methods */

    fun playlist(guid: Guid): PlaylistResponse? = playlists[guid]

    /**
     * Returns a new list, so later changes to the map do not show in it.
     */
    fun allPlaylists(): List<PlaylistResponse> = playlists.values.toList()

    fun audiobookEvents(playlistId: Guid): Observable<Audiobook.Event>? =
        audiobooksGateway.audiobookEvents(playlistId)

    /* storage methods */

    fun load() {
        // Disk results pass through gateway verification; the map step drops the verification's
        // own value and keeps the disk map.
        diskStore.read()
            .flatMap { playlists ->
                audiobooksGateway.verifyLocalPlaylists(playlists).map { playlists }
            }
            .doFinally {
                // Runs on success, on error and on disposal, so the gate always opens once this
                // chain ends.
                localPlaylistsLoaded.set(true)
            }
            .subscribeBy(
                onSuccess = { playlists = it.toMutableMap() },
                onError = { Log.warn(it) },
            )
    }

    fun updatePrefixUrl(prefixUrl: URL) {
        networking.updatePrefixUrl(prefixUrl)
    }

    /**
     * Waits for the local load, fetches from the network, verifies against the gateway, saves to
     * disk, deletes playlists the server no longer lists, then swaps in the new map and notifies.
     */
    fun refresh(bypassCache: Boolean = false): Single<Unit> {
        // Results go through this subject, so callers get them while the inner chain itself stays
        // owned by disposeBag.
        val publicSingle = SingleSubject.create<Unit>()

        localPlaylistsLoaded.single
            .flatMap { networking.allPlaylists(bypassCache) }
            .flatMap { optional ->
                optional.value?.let { response ->
                    audiobooksGateway.verifyPlaylists(response.playlists, playlists.values.toList())
                        .map { optional }
                } ?: Single.just(optional)
            }
            .flatMap { optional ->
                optional.value?.let { diskStore.save(it) } ?: Single.just(playlists)
            }
            .flatMap { result ->
                val deletedPlaylistIds = playlists.keys.minus(result.keys)
                // Example: map holds {A, B, C} and the server returns {A, C}, so B is deleted from
                // disk. If the network gave no value, result is the current map and nothing is
                // deleted.
                if (deletedPlaylistIds.isNotEmpty()) {
                    val deletePlaylistSingles = deletedPlaylistIds.map { diskStore.delete(it) }
                    // zip emits only after every delete succeeds, then passes the result on; any
                    // failed delete fails the whole refresh.
                    return@flatMap Single.zip(deletePlaylistSingles) { result }
                }
                return@flatMap Single.just(result)
            }
            .subscribeBy(
                onSuccess = { result ->
                    playlists = result.toMutableMap()
                    didUpdateSubject.onNext(Unit)
                    publicSingle.onSuccess(Unit)
                },
                onError = { error ->
                    Log.error(error)
                    publicSingle.onError(error)
                }
            ).also { disposeBag.add(it) }
        // The returned Single does not control the work: it has already started and runs whether
        // or not anyone subscribes.
        return publicSingle
    }

    /**
     * Gateway deletion is fire and forget, with no error handler, and uses the keys read before
     * the map is reset below.
     */
    fun clear() {
        audiobooksGateway.deletePlaylists(playlists.keys.toList())
            .subscribeBy(
                onSuccess = { Log.debug { "Playlist audiobooks deleted" } }
            )
        playlists = mutableMapOf()
        // Disposes any refresh or edit chain still running, so it cannot write old results into
        // the emptied map.
        disposeBag.clear()
        diskStore.clear()
        networking.clearEtag()
        // Observers are told even though no network call was made.
        didUpdateSubject.onNext(Unit)
    }

    /* player methods */

    fun openPlaylist(
        context: Context,
        playlistId: Guid,
        playWhenReady: Boolean,
        seekPosition: Position? = null
    ): Single<PlaylistOpeningPolicy> {
        // An unknown id yields OpeningFailure as a value instead of an error.
        return playlist(playlistId)?.let {
            audiobooksGateway.openPlaylist(context, it, playWhenReady, seekPosition)
        } ?: Single.just(PlaylistOpeningPolicy.OpeningFailure)
    }

    fun existingPlayer(playlistId: Guid): AudiobookPlayer? {
        return audiobooksGateway.existingPlayer(playlistId)
    }

    /* playlist editing methods */

    fun editPlaylist(
        playlistId: Guid,
        playlistEdit: PlaylistEdit
    ): Single<PlaylistResponse> {
        // Single.create defers the work until subscription; the inner chain is added to
        // disposeBag, so clear() stops it without reaching this emitter.
        return Single.create { emitter ->
            localPlaylistsLoaded.single
                .flatMap { editPlaylistWithRetry(playlistId, playlistEdit) }
                .flatMap { response -> audiobooksGateway.editPlaylist(response).map { response } }
                .flatMap { response ->
                    diskStore.save(response)
                }
                .map { response ->
                    playlists[response.guid] = response
                    // Emitted only after the network, gateway and disk steps have all succeeded.
                    didUpdateSubject.onNext(Unit)
                    response
                }
                .subscribeBy(
                    onSuccess = { response ->
                        emitter.onSuccess(response)
                    },
                    onError = { error ->
                        emitter.onErrorIfNotDisposed(error)
                    }
                )
                .also { disposeBag.add(it) }
        }
    }

    /**
     * Retries at most once, since the nested call passes retry = false.
     */
    private fun editPlaylistWithRetry(
        guid: Guid,
        edit: PlaylistEdit,
        retry: Boolean = true
    ): Single<PlaylistResponse> {
        // An UnknownException with HTTP 400 counts as a revision mismatch. The store refreshes
        // with bypassCache, then re-edits using the refreshed revision as previousRevision. If the
        // playlist is gone after the refresh, the same edit is sent to createPlaylist. A failed
        // refresh or a second failure goes to the emitter.
        return Single.create { emitter ->
            networking.editPlaylist(guid, edit).subscribeBy(
                onSuccess = { emitter.onSuccess(it) },
                onError = { error: Throwable ->
                    val isRevisionMismatchError = error is TokenProviderDownload.UnknownException
                        && error.httpStatusCode == 400
                    if (retry && isRevisionMismatchError) {
                        // Reload playlists and retry once with the latest revision, or recreate the playlist if it's gone
                        refresh(true).subscribeBy(
                            onSuccess = {
                                playlists[guid]?.let { playlistResponse ->
                                    editPlaylistWithRetry(
                                        guid,
                                        edit.copy(previousRevision = playlistResponse.revision),
                                        retry = false
                                    ).subscribeBy(
                                        onSuccess = { editedPlaylist ->
                                            emitter.onSuccess(editedPlaylist)
                                        },
                                        onError = { error ->
                                            emitter.onErrorIfNotDisposed(error)
                                        }
                                    )
                                } ?: createPlaylist(edit).subscribeBy(
                                    onSuccess = { createdPlaylist ->
                                        emitter.onSuccess(createdPlaylist)
                                    },
                                    onError = { error ->
                                        emitter.onErrorIfNotDisposed(error)
                                    }
                                )
                            },
                            onError = { emitter.onErrorIfNotDisposed(it) }
                        )
                    } else {
                        // Reached for any other error, and for a mismatch on the second try.
                        emitter.onErrorIfNotDisposed(error)
                    }
                }
            )
        }
    }

    /**
     * Same ordering as editing: it waits for the local load, then calls network, gateway and disk,
     * and only then touches the map and notifies.
     */
    fun createPlaylist(playlistEdit: PlaylistEdit): Single<PlaylistResponse> {
        return Single.create { emitter ->
            localPlaylistsLoaded.single
                .flatMap { networking.createPlaylist(playlistEdit) }
                .flatMap { response ->
                    audiobooksGateway.createPlaylist(response).map { response }
                }
                .flatMap { response -> diskStore.save(response) }
                .map { response ->
                    playlists[response.guid] = response
                    didUpdateSubject.onNext(Unit)
                    response
                }
                .subscribeBy(
                    onSuccess = { response ->
                        emitter.onSuccess(response)
                    },
                    onError = { error ->
                        emitter.onErrorIfNotDisposed(error)
                    }
                )
                .also { disposeBag.add(it) }
        }
    }

    /**
     * The entry leaves the map only after network, gateway and disk deletions all succeed; a
     * failure at any step keeps it and skips the notification.
     */
    fun deletePlaylist(playlistId: Guid): Single<Unit> {
        return Single.create { emitter ->
            localPlaylistsLoaded.single
                .flatMap { networking.deletePlaylist(playlistId) }
                .flatMap { audiobooksGateway.deletePlaylist(playlistId) }
                .flatMap { diskStore.delete(playlistId) }
                .map { playlists.remove(playlistId); Unit }
                .map {
                    // onNext returns Unit, which becomes the Single's value.
                    didUpdateSubject.onNext(Unit)
                }
                .subscribeBy(
                    onSuccess = { response ->
                        emitter.onSuccess(response)
                    },
                    onError = { error ->
                        emitter.onErrorIfNotDisposed(error)
                    }
                )
                .also { disposeBag.add(it) }
        }
    }

    /* downloading methods */

    fun download(playlistId: Guid, accessToken: String?): DownloadStartResult = audiobooksGateway.download(playlistId, accessToken)

    /**
     * Null comes straight from the gateway.
     */
    fun downloadState(playlistId: Guid): PlaylistDownloadState? = audiobooksGateway.downloadState(playlistId)
}
