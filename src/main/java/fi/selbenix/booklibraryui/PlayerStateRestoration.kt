/*
 * Restores the audio player from a saved player state once the app content is ready.
 * restoreAudioPlayerIfNeeded waits for the content state flow to report READY, then waits for the
 * player state manager to finish loading before it reads the stored state. It passes that state to
 * restoreAudioPlayer, which looks up the item by guid and branches on its type. Library entries
 * get their metadata fetched as a reactive stream and are opened through the book loading
 * controller at the saved position. Playlist responses are reopened through the playlist store. A
 * missing item, activity, library entry, store or metadata ends the restore with a log line.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.model.ItemProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.subscribeBy
import java.util.Objects
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.take

/**
 * The activity is given as a function so it is read only when a restore happens, and it may be
 * null by then.
 */
class PlayerStateRestoration(
    private val context: Context,
    private val contentState: ContentState,
    private val playerStateManager: PlayerStateManager,
    private val itemProvider: ItemProvider,
    private val activity: () -> Activity?,
    private val bookLoadingController: BookLoadingController,
    private val bookLibrary: BookLibrary
) {

    fun restoreAudioPlayerIfNeeded() {
        // The restore logic sits in onCompletion, which runs once take(1) ends the flow at the
        // first READY; the flow is collected in the main scope.
        contentState.contentStateFlow
            .filter { it == ContentState.State.READY }
            .take(1)
            .onCompletion {
                // When stateLoaded is null, nothing is awaited; otherwise playerState is read only
                // after loading has finished.
                playerStateManager.stateLoaded?.await()

                playerStateManager.playerState?.let {
                    Log.debug { "Got player state, setting up player." }
                    restoreAudioPlayer(it)
                } ?: Log.debug { "No player state found." }
            }
            .launchIn(Scopes.main)
    }

    private fun restoreAudioPlayer(state: PlayerState) {
        val item = itemProvider.item(state.guid)
        if (item == null) {
            Log.debug { "No library entry or playlist found for guid ${state.guid}" }
            return
        }

        // The same saved position is used as the start position in both branches below.
        val startPosition = state.position

        when (item) {
            is BookLibraryEntry -> {
                Log.debug { "Setting up audiobook." }
                val activity = activity()
                if (activity == null) {
                    Log.warn { "Activity is not available." }
                    return
                }

                // Both branches produce a Single of Optional, so missing metadata reaches
                // onSuccess as an empty value instead of as an error.
                val audiobookMetadata = when (item.kind) {
                    MediaKind.BOOK, MediaKind.ALBUM, MediaKind.PLAYLIST ->
                        Provider.appContentProvider.single
                            .flatMap { appContentProvider ->
                                appContentProvider.itemMetadata(listOf(state.guid))
                            }
                            .map { Optional(mergeMetadataToList(it).firstOrNull()) }

                    MediaKind.PODCAST ->
                        Provider.podcastProvider.single.toObservable()
                            .flatMap {
                                // If the podcast provider holds no value, the exception becomes an
                                // error of the stream; only the first podcast emission is used,
                                // through take(1) and singleOrError.
                                it.value?.podcast(PodcastIdentifier.SeriesGuid(state.guid))
                                    ?: throw IllegalStateException("podcast provider not available")
                            }
                            .take(1)
                            .map { Optional(PodcastSeriesMetadata(Objects.requireNonNull(it))) }
                            .singleOrError()
                }

                // This check comes before subscribing, so the metadata stream is subscribed only
                // when the library has an entry for this guid.
                val audiobookLibraryItem = bookLibrary.audiobookLibrary.audiobook(state.guid)
                if (audiobookLibraryItem == null) {
                    Log.warn { "Could not find audiobook with guid: ${state.guid}" }
                    return
                }

                audiobookMetadata.subscribeBy(
                    onSuccess = {
                        val metadata = it.value
                        if (metadata != null) {
                            // Uses the activity read earlier, not a fresh one, together with the
                            // saved position.
                            bookLoadingController.openAudiobook(metadata, activity, startPosition)
                        } else {
                            Log.warn { "Could not get metadata for guid: ${state.guid}" }
                        }
                    }
                )
            }

            is PlaylistResponse -> {
                val playlistStore = Provider.playlistStore.get()?.value
                if (playlistStore == null) {
                    Log.warn { "Playlist store is not available." }
                    return
                }

                Log.debug { "Setting up playlist." }

                // As in the audiobook branch, the playlist is reopened only when the audiobook
                // library has an entry with this guid.
                val playlist = bookLibrary.audiobookLibrary.audiobook(state.guid)
                if (playlist == null) {
                    Log.warn { "Could not find audiobook with guid: ${state.guid}" }
                    return
                }

                // The outcome of reopening is only logged.
                playlistStore.openPlaylist(context, state.guid, false, startPosition)
                    .subscribeBy(
                        onSuccess = {
                            Log.debug { "Result: $it" }
                        }
                    )
            }
        }
    }
}
