/*
 * Binds each item of an AddToPlaylistViewModel to a row with a cover and a title. Assigning a new
 * view model redraws every row, and the WAITING state both dims the rows and blocks their taps.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel

/**
 * The rows of the "Add to playlist" screen: the view model's items (a new playlist, then the
 * user's playlists with their covers). A tap on a row goes to [onItemClicked]; while the view
 * model is WAITING (an addition is under way) taps are ignored.
 */
class AddToPlaylistAdapter(
    private val inflater: LayoutInflater,
    private val coverImageLoading: CoverImageLoading?,
    private val onItemClicked: (AddToPlaylistViewModel.Item) -> Unit,
) : RecyclerView.Adapter<AddToPlaylistAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.booklibraryui_add_to_playlist_item_cover)
        val title: TextView = view.findViewById(R.id.booklibraryui_add_to_playlist_item_title)
    }

    /**
     * Every assignment rebinds all rows, so the rows follow a state change only once a new view
     * model is assigned here.
     */
    var viewModel: AddToPlaylistViewModel? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * A null view model shows no rows.
     */
    override fun getItemCount(): Int = viewModel?.items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.booklibraryui_add_to_playlist_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewModel = viewModel ?: return
        val item = viewModel.items[position]
        holder.title.text = item.title
        when (item) {
            is AddToPlaylistViewModel.Item.ExistingPlaylist -> {
                holder.cover.visibility = View.VISIBLE
                val size = holder.cover.layoutParams.width
                coverImageLoading?.loadCover(item.coverInfo.url, holder.cover, size, size)
            }
            is AddToPlaylistViewModel.Item.NewPlaylist -> {
                // INVISIBLE keeps the cover's space so this title lines up with the others; the
                // image is cleared because a recycled holder may still hold a playlist's cover.
                holder.cover.visibility = View.INVISIBLE
                holder.cover.setImageDrawable(null)
            }
        }
        val enabled = viewModel.state != AddToPlaylistViewModel.State.WAITING
        holder.itemView.isEnabled = enabled
        holder.itemView.alpha = if (enabled) 1f else 0.5f
        holder.itemView.setOnClickListener {
            // Reads the current view model at tap time instead of the one this row was bound with,
            // so taps are ignored as soon as a WAITING model is set, even before the rows are
            // rebound.
            if (this.viewModel?.state != AddToPlaylistViewModel.State.WAITING) {
                onItemClicked(item)
            }
        }
    }
}
