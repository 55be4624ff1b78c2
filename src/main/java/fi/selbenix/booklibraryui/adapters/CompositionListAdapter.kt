/*
 * Shows a composition's items as a multi-type list. Each row's view type is its item type's
 * ordinal, onCreateViewHolder maps that ordinal back to a holder kind, and onBindViewHolder casts
 * the holder to match the item's class. Book rows hold their own nested horizontal
 * BookListAdapter, while inline books and podcasts are bound directly here. Every tap goes out
 * through Listener and nothing in the view model is changed. Replacing viewModel is the only way
 * to update the rows, and it redraws the whole list.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.common.Guid

/**
 * The rows of a composition screen ([CompositionViewModel.items]). Taps are reported to
 * [listener]; [viewConfiguration] gives podcast rows alternating colours; [featuredHeaderViewUpdater]
 * fills the featured header row.
 */
class CompositionListAdapter(
    private val inflater: LayoutInflater,
    private val listener: Listener,
    private val bookListItemWidthCalculator: BookListItemWidthCalculator,
    private val viewConfiguration: CompositionViewConfiguration?,
    private val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives every tap: single books from book rows and inline items, the show-all link of a
     * titled list, and podcast rows with the book guids and podcast guid they carry, either of
     * which may be null.
     */
    interface Listener {
        fun onBookSelected(metadata: Metadata)
        fun onBookListSelected(bookListName: String, title: String)
        fun onPodcastSelected(title: String, books: List<Guid>?, podcastGuid: Guid?)
    }

    /** Colours of the podcast rows: even rows use the main colours, odd rows the alternate ones. */
    data class CompositionViewConfiguration(
        @ColorInt val backgroundColor: Int,
        @ColorInt val textColor: Int,
        @ColorInt val alternateBackgroundColor: Int,
        @ColorInt val alternateTextColor: Int,
        val showSubtitle: Boolean,
    )

    /** Setting it redraws the whole list; null shows no rows. */
    var viewModel: CompositionViewModel? = null
        set(value) {
            field = value
            // No diffing: every row rebinds, and each book row then hands its books to its nested
            // adapter again, which redraws that row too.
            notifyDataSetChanged()
        }

    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The header updater fills this container; the container is hidden when there is no
         * updater.
         */
        val container: ViewGroup = view.findViewById(R.id.booklibraryui_composition_header_container)
    }

    private class TitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.booklibraryui_composition_title_text)
        val showAll: TextView = view.findViewById(R.id.booklibraryui_composition_title_show_all)
    }

    /**
     * This class is inner so the nested adapter can use the outer inflater and listener. Each row
     * holder owns its own BookListAdapter, built without a delete delegate, so taps always go to
     * onBookSelected and long presses do nothing.
     */
    private inner class BookRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val list: RecyclerView = view.findViewById(R.id.booklibraryui_composition_book_row_list)
        val adapter = BookListAdapter(
            inflater,
            BookListItemWidthCalculator(list, BookListAdapter.ListType.HORIZONTAL),
        ) { listener.onBookSelected(it) }

        init {
            // Laid out horizontally, matching the ListType given to the row's width calculator.
            list.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            list.adapter = adapter
        }
    }

    /**
     * Uses the same tile layout as BookListAdapter but is bound by bindInlineBook, not by a nested
     * adapter.
     */
    private class InlineBookHolder(val binding: BooklibraryuiBookListItemBinding) : RecyclerView.ViewHolder(binding.root)

    private class PodcastHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.booklibraryui_composition_podcast_cover)
        val title: TextView = view.findViewById(R.id.booklibraryui_composition_podcast_title)
        val subtitle: TextView = view.findViewById(R.id.booklibraryui_composition_podcast_subtitle)
    }

    /**
     * With no view model there are zero rows.
     */
    override fun getItemCount(): Int = viewModel?.items?.size ?: 0

    /**
     * The item type's ordinal is the view type. -1 arises only without a view model, when
     * getItemCount is 0 and no row asks for a type.
     */
    override fun getItemViewType(position: Int): Int = viewModel?.items?.get(position)?.type?.ordinal ?: -1

    /**
     * The view type is turned back into the item type through entries, so it must come from
     * getItemViewType; a value outside the enum's range would throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (CompositionViewModel.Item.Type.entries[viewType]) {
            CompositionViewModel.Item.Type.HEADER ->
                HeaderHolder(inflater.inflate(R.layout.booklibraryui_composition_header, parent, false))
            CompositionViewModel.Item.Type.TITLE ->
                TitleHolder(inflater.inflate(R.layout.booklibraryui_composition_title, parent, false))
            CompositionViewModel.Item.Type.BOOK_ROW ->
                BookRowHolder(inflater.inflate(R.layout.booklibraryui_composition_book_row, parent, false))
            CompositionViewModel.Item.Type.INLINE_BOOK ->
                InlineBookHolder(BooklibraryuiBookListItemBinding.inflate(inflater, parent, false))
            CompositionViewModel.Item.Type.PODCAST ->
                PodcastHolder(inflater.inflate(R.layout.booklibraryui_composition_podcast_item, parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With no view model the bind is skipped rather than failing.
        val item = viewModel?.items?.get(position) ?: return
        when (item) {
            is CompositionViewModel.Item.Header -> {
                // The holder was created from the item's type, but this branch is chosen by the
                // item's class. The casts hold only while each class reports its own type;
                // otherwise they throw ClassCastException.
                holder as HeaderHolder
                val updater = featuredHeaderViewUpdater
                // Without an updater the header row stays in the list with its container hidden.
                if (updater != null) {
                    holder.container.visibility = View.VISIBLE
                    updater.updateHeaderView(holder.container)
                } else {
                    holder.container.visibility = View.GONE
                }
            }
            is CompositionViewModel.Item.Title -> {
                holder as TitleHolder
                holder.title.text = item.title
                val bookListName = item.bookListName
                if (bookListName != null) {
                    holder.showAll.visibility = View.VISIBLE
                    // One listener serves both the whole row and the link, so tapping either opens
                    // the book list named by bookListName.
                    val open = View.OnClickListener { listener.onBookListSelected(bookListName, item.title) }
                    holder.showAll.setOnClickListener(open)
                    holder.itemView.setOnClickListener(open)
                } else {
                    holder.showAll.visibility = View.GONE
                    holder.showAll.setOnClickListener(null)
                    holder.itemView.setOnClickListener(null)
                    // setOnClickListener(null) still leaves the view clickable, so clickability is
                    // turned off separately for a row with no list to open.
                    holder.itemView.isClickable = false
                }
            }
            is CompositionViewModel.Item.BookRow -> {
                holder as BookRowHolder
                // Hands the row's books to the nested adapter, which redraws all its tiles.
                holder.adapter.setBooks(item.books)
            }
            is CompositionViewModel.Item.InlineBook -> {
                holder as InlineBookHolder
                bindInlineBook(holder.binding, item.metadata)
            }
            is CompositionViewModel.Item.Podcast -> {
                holder as PodcastHolder
                bindPodcast(holder, item)
            }
        }
    }

    private fun bindInlineBook(binding: BooklibraryuiBookListItemBinding, metadata: Metadata) {
        // The width comes from this adapter's calculator, not from a book row's own, so inline
        // tiles follow the outer list.
        val itemWidth = bookListItemWidthCalculator.itemWidthWithPadding
        // The sizing matches BookListAdapter: an item width of 200 with 8+8 padding gives a
        // 184-pixel cover, square unless cover info supplies a height.
        val coverWidth = (itemWidth - binding.root.paddingLeft - binding.root.paddingRight).coerceAtLeast(0)
        val coverSize = Provider.coverInfoProvider.get()?.coverInfoForMetadata(metadata)?.resizedDimensions(coverWidth)
        binding.booklibraryuiBookListItemCover.layoutParams = binding.booklibraryuiBookListItemCover.layoutParams.apply {
            width = coverWidth
            height = coverSize?.height ?: coverWidth
        }
        // There is no destroyed flag here, so a cover load starts on every bind.
        Provider.coverImageLoading.get()?.loadCover(
            metadata.coverUrl,
            binding.booklibraryuiBookListItemCover,
            coverWidth,
            0,
            placeholder = R.drawable.audiobooks_missing_cover
        )
        binding.booklibraryuiBookListItemTitle.text = metadata.title
        binding.booklibraryuiBookListItemAuthor.text = metadata.authorOrArtist
        binding.booklibraryuiBookListItemAuthor.visibility =
            if (metadata.authorOrArtist.isNullOrBlank()) View.GONE else View.VISIBLE
        // Inline books are never selectable, so the selection mark is always hidden.
        binding.booklibraryuiBookListItemSelected.visibility = View.GONE
        binding.root.setOnClickListener { listener.onBookSelected(metadata) }
    }

    private fun bindPodcast(holder: PodcastHolder, item: CompositionViewModel.Item.Podcast) {
        // The cover is a fixed square from a dimension resource, passed as both width and height.
        val coverSize = holder.cover.resources.getDimensionPixelSize(R.dimen.booklibraryui_composition_podcast_cover_size)
        Provider.coverImageLoading.get()?.loadCover(
            item.cover.coverUrl,
            holder.cover,
            coverSize,
            coverSize,
            placeholder = R.drawable.audiobooks_missing_cover
        )
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // Without a configuration, subtitles show whenever they are not blank.
        val showSubtitle = viewConfiguration?.showSubtitle ?: true
        holder.subtitle.visibility = if (showSubtitle && !item.subtitle.isNullOrBlank()) View.VISIBLE else View.GONE

        // Without a configuration the row keeps its layout's own colours.
        viewConfiguration?.let { configuration ->
            val alternate = item.index % 2 == 1
            // Alternation follows item.index, not the adapter position: index 3 gives 3 % 2 == 1
            // and the alternate colours, while index 4 gives the main ones.
            holder.itemView.setBackgroundColor(
                if (alternate) configuration.alternateBackgroundColor else configuration.backgroundColor
            )
            val textColor = if (alternate) configuration.alternateTextColor else configuration.textColor
            holder.title.setTextColor(textColor)
            holder.subtitle.setTextColor(textColor)
        }

        // Reports the podcast's title, book guids and podcast guid exactly as the item holds them.
        holder.itemView.setOnClickListener {
            listener.onPodcastSelected(item.title, item.books, item.podcastGuid)
        }
    }
}
