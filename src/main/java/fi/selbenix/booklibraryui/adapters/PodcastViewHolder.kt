package fi.selbenix.booklibraryui.adapters

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding

/**
 * The rows of [PodcastAdapter]: the podcast's header (cover, title, description) and its episodes.
 */
sealed class PodcastViewHolder(root: android.view.View) : RecyclerView.ViewHolder(root) {
    class Header(val binding: BooklibraryuiDetailCoverHeaderBinding) : PodcastViewHolder(binding.root)

    class Episode(val binding: BooklibraryuiDetailMusicItemBinding) : PodcastViewHolder(binding.root)
}
