/*
 * Lists the user's playlists and a new-playlist item, then appends the track from the arguments to
 * the playlist that is picked. Once onViewCreated has both the playlist store and the cover info,
 * the list view model is rebuilt at once and again on each store update. Existing and new
 * playlists both end in addTrack, which holds the WAITING state while the request runs. On success
 * it closes the screen; on failure it resets the state and shows a toast. Every subscription lives
 * in viewDisposeBag and ends with the view.
 */
package fi.selbenix.booklibraryui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.AddToPlaylistAdapter
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Adds one track ([trackGuid], of the album [albumGuid]) to a playlist of the user's: to an
 * existing one (at its end), or to a new one, named by the user, which gets the album's cover.
 * Closes once the track is added.
 */
class AddToPlaylistFragment : ActionBarUpdatingFragment() {
    /**
     * Both guids come from the arguments; while either is null, the clicks that need it do
     * nothing.
     */
    private var albumGuid: Guid? = null
    private var trackGuid: Guid? = null
    /**
     * Both are null until the providers deliver, and updateViewModel draws nothing until then.
     */
    private var playlistStore: PlaylistStore? = null
    private var coverInfoProvider: CoverInfoProvider? = null
    /**
     * Passed to the view model and drives the spinner; WAITING from the start of a request until
     * it fails, and also through a success, which closes the screen.
     */
    private var state = AddToPlaylistViewModel.State.NONE

    /**
     * Both views are null between onDestroyView and the next onCreateView; every use is null-safe.
     */
    private var listAdapter: AddToPlaylistAdapter? = null
    private var progressView: ProgressBar? = null
    private val viewDisposeBag = CompositeDisposable()

    /**
     * Not a tab screen, so it has no tab id.
     */
    override val actionBarId: Int? = null

    override val actionBarTitle: String?
        get() = context?.getString(R.string.booklibraryui_add_to_playlist_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        albumGuid = arguments?.getString(KEY_ALBUM_GUID)?.let { Guid.newGuid(it) }
        trackGuid = arguments?.getString(KEY_TRACK_GUID)?.let { Guid.newGuid(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_playlist, container, false)
        val adapter = AddToPlaylistAdapter(inflater, Provider.coverImageLoading.get()) { onItemClicked(it) }
        view.findViewById<RecyclerView>(R.id.booklibraryui_playlist_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        listAdapter = adapter
        progressView = view.findViewById(R.id.booklibraryui_playlist_progress)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Waits for both providers together; with no store the list stays empty and only a warning
        // is logged.
        Single.zip(Provider.playlistStore.single, Provider.coverInfoProvider.single) { store, covers -> store to covers }
            .subscribeBy { (optionalStore, covers) ->
                val store = optionalStore.value ?: run {
                    Log.warn { "No playlist store, cannot add to a playlist" }
                    return@subscribeBy
                }
                playlistStore = store
                coverInfoProvider = covers
                // Fills the list at once, before the first store update comes.
                updateViewModel()
                store.didUpdate.subscribeBy { updateViewModel() }.disposeIn(viewDisposeBag)
            }
            .disposeIn(viewDisposeBag)
    }

    override fun onDestroyView() {
        // Cleared, not disposed, so the bag can be used again when the view is created anew.
        viewDisposeBag.clear()
        listAdapter = null
        progressView = null
        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) = Unit

    /**
     * Returns quietly until the context, the store and the covers are all there.
     */
    private fun updateViewModel() {
        val context = context ?: return
        val store = playlistStore ?: return
        val covers = coverInfoProvider ?: return
        // Rebuilt from the store's full playlist list each time; the adapter gets a new model, not
        // a patch.
        listAdapter?.viewModel = AddToPlaylistViewModel.create(context, store.allPlaylists(), covers, state)
        progressView?.isVisible = state == AddToPlaylistViewModel.State.WAITING
    }

    private fun onItemClicked(item: AddToPlaylistViewModel.Item) {
        when (item) {
            is AddToPlaylistViewModel.Item.ExistingPlaylist -> {
                val store = playlistStore ?: return
                val track = trackGuid ?: return
                val playlist = store.playlist(item.guid) ?: return
                // The track goes after the playlist's last one. Name, description and cover are
                // kept, and the revision read from the store goes with the edit.
                val edit = PlaylistEdit.edit(
                    tracks = playlist.tracks + track,
                    name = playlist.name,
                    previousRevision = playlist.revision,
                    description = playlist.description,
                    coverImageUrl = playlist.coverImageUrl,
                )
                addTrack(store.editPlaylist(playlist.guid, edit))
            }
            is AddToPlaylistViewModel.Item.NewPlaylist -> askNewPlaylistName()
        }
    }

    private fun askNewPlaylistName() {
        val context = context ?: return
        val nameField = EditText(context).apply {
            id = R.id.booklibraryui_playlist_name_field
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setHint(R.string.booklibraryui_add_to_playlist_name_hint)
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.booklibraryui_add_to_playlist_new_playlist)
            .setView(nameField)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = nameField.text.toString().trim()
                // The name is trimmed; a blank one closes the dialog without creating anything.
                if (name.isNotEmpty()) createPlaylist(name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Makes the playlist [name] holding the track, with the cover of the track's album. */
    private fun createPlaylist(name: String) {
        val store = playlistStore ?: return
        val track = trackGuid ?: return
        val album = albumGuid
        // With no album there is no cover. Otherwise the cover is that of the first metadata entry
        // returned for the album, and there is none when the list is empty or the entry has no
        // cover.
        val albumCover: Single<Optional<java.net.URL>> = if (album == null) {
            Single.just(Optional(null))
        } else {
            Provider.appContentProvider.single
                .flatMap { it.itemMetadata(listOf(album)) }
                .map { Optional(it.firstOrNull()?.coverUrl) }
        }
        // The playlist is created only after the cover lookup ends; if the lookup fails, the whole
        // request fails into addTrack's onError.
        addTrack(albumCover.flatMap { cover ->
            store.createPlaylist(PlaylistEdit.new(tracks = listOf(track), name = name, coverImageUrl = cover.value))
        })
    }

    private fun addTrack(request: Single<PlaylistResponse>) {
        // Set before subscribing, so the spinner shows before the request can finish.
        state = AddToPlaylistViewModel.State.WAITING
        updateViewModel()
        // On success the screen pops, if it is still attached, and is not redrawn. On failure the
        // list is redrawn with state NONE so the user can try again. Leaving the view drops the
        // subscription.
        request.subscribeBy(
            onSuccess = { playlist ->
                state = AddToPlaylistViewModel.State.NONE
                context?.let {
                    Toast.makeText(it, it.getString(R.string.booklibraryui_add_to_playlist_added, playlist.name), Toast.LENGTH_SHORT).show()
                }
                if (isAdded) parentFragmentManager.popBackStack()
            },
            onError = { error ->
                Log.error(error)
                state = AddToPlaylistViewModel.State.NONE
                updateViewModel()
                context?.let {
                    Toast.makeText(it, R.string.booklibraryui_add_to_playlist_failed, Toast.LENGTH_LONG).show()
                }
            },
        ).disposeIn(viewDisposeBag)
    }

    companion object {
        private const val KEY_ALBUM_GUID = "albumguid"
        private const val KEY_TRACK_GUID = "trackguid"

        /**
         * The guids travel as strings in the arguments, so they are still there after the fragment
         * is recreated.
         */
        fun create(albumGuid: Guid, trackGuid: Guid): AddToPlaylistFragment =
            AddToPlaylistFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_ALBUM_GUID, albumGuid.toString())
                    putString(KEY_TRACK_GUID, trackGuid.toString())
                }
            }
    }
}
