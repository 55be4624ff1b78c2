package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.Track
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.playlists.PlaylistOpeningPolicy
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * One of the user's playlists: its tracks (from the playlist's audiobook in the audiobook
 * library), the one playing marked. A tap on a track plays the playlist from that track. The list
 * follows the playlist's changes and its audiobook's loading.
 */
class PlaylistFragment : ActionBarUpdatingFragment() {
    private var playlistGuid: Guid? = null
    private var playlistName: String? = null
    private var playlistStore: PlaylistStore? = null

    private var listAdapter: TrackAdapter? = null
    private var emptyView: TextView? = null
    private val viewDisposeBag = CompositeDisposable()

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
        val adapter = TrackAdapter(inflater) { index -> play(index) }
        view.findViewById<RecyclerView>(R.id.booklibraryui_playlist_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        listAdapter = adapter
        emptyView = view.findViewById<TextView>(R.id.booklibraryui_playlist_empty).apply {
            setText(R.string.booklibraryui_playlist_empty)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val guid = playlistGuid ?: return
        Provider.playlistStore.single.subscribeBy { optionalStore ->
            val store = optionalStore.value ?: run {
                Log.warn { "No playlist store, cannot show playlist $guid" }
                return@subscribeBy
            }
            playlistStore = store
            updateTracks()
            Observable.merge(
                store.didUpdate,
                store.audiobookEvents(guid)?.map { } ?: Observable.never(),
            ).subscribeBy { updateTracks() }.disposeIn(viewDisposeBag)
        }.disposeIn(viewDisposeBag)
    }

    override fun onDestroyView() {
        viewDisposeBag.clear()
        listAdapter = null
        emptyView = null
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
        if (playlist != null && playlist.name != playlistName) {
            playlistName = playlist.name
            updateActionBar()
        }
        val tracks = Provider.audiobookLibrary.get()?.audiobook(guid)?.tracks.orEmpty()
        adapter.tracks = tracks
        adapter.playingTrackGuid = store.existingPlayer(guid)?.currentTocEntry?.guid
        emptyView?.isVisible = tracks.isEmpty()
    }

    /** Plays the playlist from its track at [index]. */
    private fun play(index: Int) {
        val guid = playlistGuid ?: return
        val store = playlistStore ?: return
        val context = context ?: return
        store.openPlaylist(context, guid, true, Position(index, 0L, 0.0)).subscribeBy { policy ->
            when (policy) {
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
            binding.booklibraryuiDetailMusicItemTopDivider.isVisible = position > 0
            binding.booklibraryuiDetailMusicItemTitle.text = track.title
            binding.booklibraryuiDetailMusicItemArtist.text = track.artist
            val isPlaying = track.guid == playingTrackGuid
            binding.booklibraryuiDetailMusicItemPlaying.isVisible = isPlaying
            binding.booklibraryuiDetailMusicItemPlay.isVisible = !isPlaying
            val cover = binding.booklibraryuiDetailMusicItemCover
            Provider.coverImageLoading.get()?.loadCover(
                track.coverImageUrl, cover, cover.layoutParams.width, cover.layoutParams.height
            )
            binding.root.setOnClickListener { onTrackClicked(holder.bindingAdapterPosition) }
        }
    }

    companion object {
        private const val KEY_PLAYLIST_GUID = "playlistguid"
        private const val KEY_PLAYLIST_NAME = "playlistname"

        fun create(playlist: PlaylistResponse): PlaylistFragment =
            PlaylistFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_PLAYLIST_GUID, playlist.guid.toString())
                    putString(KEY_PLAYLIST_NAME, playlist.name)
                }
            }
    }
}
