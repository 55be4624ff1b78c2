/*
 * Shows one playlist, named by the guid and name in its arguments. The track list is rebuilt from
 * the audiobook library whenever the store updates, the playlist's audiobook sends an event, or
 * the book library changes. onViewCreated does its wiring only once the playlist store is
 * available: it creates the PlaylistDownloadManager, whose events refresh the download button, and
 * subscribes to the updates. Rename and delete go through change, which only reports failures;
 * their success steps are mapped into the requests themselves. Every subscription is in
 * viewDisposeBag, and the download manager is disposed with the view.
 */
package fi.selbenix.booklibraryui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.Track
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadManager
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.playlists.PlaylistOpeningPolicy
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * One of the user's playlists: its tracks (from the playlist's audiobook in the audiobook
 * library), the one playing marked. A tap on a track plays the playlist from that track. The list
 * follows the playlist's changes and its audiobook's loading. Its buttons download the playlist for
 * offline listening (through its [PlaylistDownloadManager]), rename it and delete it.
 */
class PlaylistFragment : ActionBarUpdatingFragment() {
    private var playlistGuid: Guid? = null
    /**
     * The argument's name titles the action bar until the store reports a different one, which
     * then replaces it.
     */
    private var playlistName: String? = null
    /**
     * Null until the store arrives; every action returns quietly before that.
     */
    private var playlistStore: PlaylistStore? = null

    private var listAdapter: TrackAdapter? = null
    private var emptyView: TextView? = null
    private var downloadButton: Button? = null
    /**
     * One manager per view, made in onViewCreated and disposed in onDestroyView.
     */
    private var downloadManager: PlaylistDownloadManager? = null
    private val viewDisposeBag = CompositeDisposable()

    /**
     * Not a tab screen, so it has no tab id.
     */
    override val actionBarId: Int? = null

    override val actionBarTitle: String?
        get() = playlistName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playlistGuid = arguments?.getString(KEY_PLAYLIST_GUID)?.let { Guid.newGuid(it) }
        playlistName = arguments?.getString(KEY_PLAYLIST_NAME)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_playlist, container, false)
        // The adapter reports the tapped row's index, which play turns into a start position.
        val adapter = TrackAdapter(inflater) { index -> play(index) }
        view.findViewById<RecyclerView>(R.id.booklibraryui_playlist_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        listAdapter = adapter
        emptyView = view.findViewById<TextView>(R.id.booklibraryui_playlist_empty).apply {
            setText(R.string.booklibraryui_playlist_empty)
        }
        // The layout is shared with AddToPlaylistFragment; only this screen makes the action row
        // visible.
        view.findViewById<View>(R.id.booklibraryui_playlist_actions).isVisible = true
        downloadButton = view.findViewById<Button>(R.id.booklibraryui_playlist_download_button).apply {
            setOnClickListener { toggleDownload() }
        }
        view.findViewById<View>(R.id.booklibraryui_playlist_rename_button).setOnClickListener { askNewName() }
        view.findViewById<View>(R.id.booklibraryui_playlist_delete_button).setOnClickListener { askDelete() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no guid nothing is wired, and the screen stays empty.
        val guid = playlistGuid ?: return
        Provider.playlistStore.single.subscribeBy { optionalStore ->
            val store = optionalStore.value ?: run {
                Log.warn { "No playlist store, cannot show playlist $guid" }
                return@subscribeBy
            }
            playlistStore = store
            val manager = PlaylistDownloadManager(store, guid)
            downloadManager = manager
            manager.events.subscribeBy { event ->
                if (event == PlaylistDownloadManager.Event.DownloadError) {
                    context?.let { Toast.makeText(it, R.string.booklibraryui_download_failed, Toast.LENGTH_LONG).show() }
                }
                updateDownloadButton()
            }.disposeIn(viewDisposeBag)
            // Fills the list at once, before any update comes.
            updateTracks()
            // Audiobook events are mapped to Unit to merge them with store updates. With no
            // audiobook, never() leaves only the store updates.
            Observable.merge(
                store.didUpdate,
                store.audiobookEvents(guid)?.map { } ?: Observable.never(),
            ).subscribeBy { updateTracks() }.disposeIn(viewDisposeBag)
        }.disposeIn(viewDisposeBag)
    }

    override fun onDestroyView() {
        // Subscriptions end before the manager is disposed, so no event reaches a view being torn
        // down.
        viewDisposeBag.clear()
        downloadManager?.dispose()
        downloadManager = null
        listAdapter = null
        emptyView = null
        downloadButton = null
        super.onDestroyView()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateTracks()
    }

    private fun updateTracks() {
        val guid = playlistGuid ?: return
        val store = playlistStore ?: return
        val adapter = listAdapter ?: return
        val playlist = store.playlist(guid)
        // The action bar is redrawn only when the name has really changed, for example after a
        // rename or a sync.
        if (playlist != null && playlist.name != playlistName) {
            playlistName = playlist.name
            updateActionBar()
        }
        // With no audiobook library, or no audiobook for this playlist, the list is empty and the
        // empty text shows.
        val tracks = Provider.audiobookLibrary.get()?.audiobook(guid)?.tracks.orEmpty()
        adapter.tracks = tracks
        // Only an existing player marks a track; the lookup does not start one.
        adapter.playingTrackGuid = store.existingPlayer(guid)?.currentTocEntry?.guid
        emptyView?.isVisible = tracks.isEmpty()
        updateDownloadButton()
    }

    /** Download, the running download's progress, or Downloaded. */
    private fun updateDownloadButton() {
        val button = downloadButton ?: return
        // Downloaded wins over progress. The percentage is integer division, e.g. 30 of 120 bytes
        // gives 25, and an unknown or zero total shows 0.
        val state = downloadManager?.downloadState
        val loading = state?.loadingState
        button.text = when {
            state?.diskState == Audiobook.DiskState.DOWNLOADED -> getString(R.string.booklibraryui_detail_secondary_download_selected)
            loading != null -> getString(
                R.string.booklibraryui_playlist_downloading,
                if (loading.totalExpectedByteLength > 0) (loading.totalBytesDownloaded * 100 / loading.totalExpectedByteLength).toInt() else 0
            )
            else -> getString(R.string.booklibraryui_detail_secondary_download_unselected)
        }
    }

    /** Starts, continues or stops the playlist's download. */
    private fun toggleDownload() {
        val manager = downloadManager ?: return
        // The button is refreshed once the toggle is done; a failure is logged and shown in a
        // toast.
        manager.toggleDownload().subscribeBy(
            onSuccess = { updateDownloadButton() },
            onError = { error ->
                Log.error(error)
                context?.let { Toast.makeText(it, R.string.booklibraryui_download_failed, Toast.LENGTH_LONG).show() }
            },
        ).disposeIn(viewDisposeBag)
    }

    /** Asks for the playlist's new name and saves it, tracks unchanged, at the playlist's revision. */
    private fun askNewName() {
        val context = context ?: return
        // If the playlist is not in the store, no dialog opens.
        val playlist = playlistGuid?.let { playlistStore?.playlist(it) } ?: return
        val nameField = EditText(context).apply {
            id = R.id.booklibraryui_playlist_name_field
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setHint(R.string.booklibraryui_add_to_playlist_name_hint)
            setText(playlist.name)
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.booklibraryui_playlist_rename)
            .setView(nameField)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = nameField.text.toString().trim()
                val store = playlistStore
                // A blank name, or a store that is gone, changes nothing.
                if (name.isNotEmpty() && store != null) {
                    val edit = PlaylistEdit.edit(
                        tracks = playlist.tracks,
                        name = name,
                        previousRevision = playlist.revision,
                        description = playlist.description,
                        coverImageUrl = playlist.coverImageUrl,
                    )
                    // The list refresh runs only after the rename succeeds, and updates the title.
                    change(store.editPlaylist(playlist.guid, edit).map { updateTracks() })
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Asks before deleting the playlist; once deleted, the screen closes. */
    private fun askDelete() {
        val context = context ?: return
        val guid = playlistGuid ?: return
        AlertDialog.Builder(context)
            .setMessage(getString(R.string.booklibraryui_playlist_delete_confirmation, playlistName.orEmpty()))
            .setPositiveButton(R.string.booklibraryui_library_delete) { _, _ ->
                val store = playlistStore ?: return@setPositiveButton
                // The screen pops only after the deletion succeeds and only if it is still
                // attached.
                change(store.deletePlaylist(guid).map { if (isAdded) parentFragmentManager.popBackStack() })
            }
            .setNegativeButton(R.string.booklibraryui_library_cancel, null)
            .show()
    }

    /**
     * Success needs nothing more here, since the callers map their steps into the request;
     * failures are logged and shown in a toast.
     */
    private fun change(request: Single<Unit>) {
        request.subscribeBy(
            onSuccess = {},
            onError = { error ->
                Log.error(error)
                context?.let { Toast.makeText(it, R.string.booklibraryui_playlist_change_failed, Toast.LENGTH_LONG).show() }
            },
        ).disposeIn(viewDisposeBag)
    }

    /** Plays the playlist from its track at [index]. */
    private fun play(index: Int) {
        val guid = playlistGuid ?: return
        val store = playlistStore ?: return
        val context = context ?: return
        // Starts at the tapped track's index, with zero for the position's other parts.
        store.openPlaylist(context, guid, true, Position(index, 0L, 0.0)).subscribeBy { policy ->
            when (policy) {
                // Redrawn so the newly playing track gets its mark.
                PlaylistOpeningPolicy.Success -> updateTracks()
                PlaylistOpeningPolicy.OpeningFailure,
                is PlaylistOpeningPolicy.PolicyFailure -> {
                    Log.warn { "Playlist $guid not opened: $policy" }
                    this.context?.let {
                        Toast.makeText(it, R.string.booklibraryui_playlist_could_not_open, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.disposeIn(viewDisposeBag)
    }

    /** The playlist's tracks, in order; a tap gives the track's index. */
    private class TrackAdapter(
        private val inflater: LayoutInflater,
        private val onTrackClicked: (Int) -> Unit,
    ) : RecyclerView.Adapter<TrackAdapter.ViewHolder>() {
        class ViewHolder(val binding: BooklibraryuiDetailMusicItemBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * Any change redraws every row, which is how the playing mark moves.
         */
        var tracks: List<Track> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        var playingTrackGuid: Guid? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = tracks.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(BooklibraryuiDetailMusicItemBinding.inflate(inflater, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val track = tracks[position]
            val binding = holder.binding
            // The first row has no divider above it.
            binding.booklibraryuiDetailMusicItemTopDivider.isVisible = position > 0
            binding.booklibraryuiDetailMusicItemTitle.text = track.title
            binding.booklibraryuiDetailMusicItemArtist.text = track.artist
            val isPlaying = track.guid == playingTrackGuid
            // The playing row shows its playing mark in place of the play icon.
            binding.booklibraryuiDetailMusicItemPlaying.isVisible = isPlaying
            binding.booklibraryuiDetailMusicItemPlay.isVisible = !isPlaying
            val cover = binding.booklibraryuiDetailMusicItemCover
            // With no image loader set, the row shows no cover.
            Provider.coverImageLoading.get()?.loadCover(
                track.coverImageUrl, cover, cover.layoutParams.width, cover.layoutParams.height
            )
            // The position is read when the tap happens, not when the row is bound, so it follows
            // rows that have moved since.
            binding.root.setOnClickListener { onTrackClicked(holder.bindingAdapterPosition) }
        }
    }

    companion object {
        private const val KEY_PLAYLIST_GUID = "playlistguid"
        private const val KEY_PLAYLIST_NAME = "playlistname"

        /**
         * The name goes along as well, so the action bar has a title before the store is read.
         */
        fun create(playlist: PlaylistResponse): PlaylistFragment =
            PlaylistFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_PLAYLIST_GUID, playlist.guid.toString())
                    putString(KEY_PLAYLIST_NAME, playlist.name)
                }
            }
    }
}
