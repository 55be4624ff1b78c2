/*
 * Binds a list of book metadata to cover tiles. setBooks and onDestroy replace the held list and
 * redraw everything. Each bind sizes the tile from the width calculator, sizes the cover from the
 * cover info when it is known, and asks the cover loader for the image. The delete delegate, when
 * given, owns the selection state and is asked on every bind and tap. A selection change therefore
 * shows only after the host makes the adapter rebind.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * Covers with title and author, one per book, [itemWidthCalculator] wide. A tap calls [onClick];
 * with a [deleteDelegate], a long press starts selecting items for deletion and taps then toggle
 * the selection.
 */
class BookListAdapter(
    private val inflater: LayoutInflater,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val deleteDelegate: DeleteDelegate? = null,
    private val onClick: (Metadata) -> Unit,
) : RecyclerView.Adapter<BookListAdapter.ViewHolder>() {

    /** How a list lays out its items: a horizontally scrolling row or a vertical grid. */
    enum class ListType {
        HORIZONTAL,
        VERTICAL,
    }

    /**
     * Owns deletion mode and the selected guids. The adapter reads isInDeleteMode when a tap
     * happens and isItemSelected at bind time, and reports taps and long presses by guid.
     */
    interface DeleteDelegate {
        fun isInDeleteMode(): Boolean
        fun onDidLongPressItem(guid: Guid)
        fun onDidSelectItem(guid: Guid)
        fun isItemSelected(guid: Guid): Boolean
    }

    class ViewHolder(val binding: BooklibraryuiBookListItemBinding) : RecyclerView.ViewHolder(binding.root)

    private var books: List<Metadata> = emptyList()
    /**
     * Set only by onDestroy and never cleared; after it, binds still lay out tiles and text but
     * start no cover load.
     */
    private var isDestroyed = false

    /** Shows [books]; null shows an empty list. */
    fun setBooks(books: List<Metadata>?) {
        this.books = books ?: emptyList()
        // There is no diffing, so every visible tile rebinds and calls loadCover again.
        notifyDataSetChanged()
    }

    /** Stops showing anything: the list is emptied and later binds load no covers. */
    fun onDestroy() {
        isDestroyed = true
        books = emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = books.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = BooklibraryuiBookListItemBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val metadata = books[position]
        val binding = holder.binding
        val itemWidth = itemWidthCalculator.itemWidthWithPadding

        // The width is read on every bind, so a changed calculator width reaches tiles as they
        // rebind.
        binding.root.layoutParams = binding.root.layoutParams.apply { width = itemWidth }
        val padding = binding.root.paddingLeft + binding.root.paddingRight
        // The cover fills the tile minus its horizontal padding: width 300 with 16+16 padding
        // gives 268. The clamp turns a tile narrower than its padding into 0 rather than a
        // negative width.
        val coverWidth = (itemWidth - padding).coerceAtLeast(0)
        val coverSize = Provider.coverInfoProvider.get()?.coverInfoForMetadata(metadata)?.resizedDimensions(coverWidth)
        binding.booklibraryuiBookListItemCover.layoutParams = binding.booklibraryuiBookListItemCover.layoutParams.apply {
            width = coverWidth
            // Without cover info the cover is square (height equals width); with it, the height is
            // what resizedDimensions gives for that width.
            height = coverSize?.height ?: coverWidth
        }
        // Only the image load is skipped after onDestroy; text, visibility and listeners are still
        // bound.
        if (!isDestroyed) {
            Provider.coverImageLoading.get()?.loadCover(
                metadata.coverUrl,
                binding.booklibraryuiBookListItemCover,
                coverWidth,
                0,
                placeholder = R.drawable.audiobooks_missing_cover
            )
        }

        binding.booklibraryuiBookListItemTitle.text = metadata.title
        binding.booklibraryuiBookListItemAuthor.text = metadata.authorOrArtist
        // A null or blank author hides the author line altogether instead of leaving it empty.
        binding.booklibraryuiBookListItemAuthor.visibility =
            if (metadata.authorOrArtist.isNullOrBlank()) View.GONE else View.VISIBLE

        // The local copy lets the lambdas below smart-cast the delegate to non-null.
        val delegate = deleteDelegate
        // With no delegate nothing is ever selected, so the selection mark stays hidden.
        binding.booklibraryuiBookListItemSelected.visibility =
            if (delegate?.isItemSelected(metadata.guid) == true) View.VISIBLE else View.GONE

        binding.root.setOnClickListener {
            // Delete mode is checked at tap time, not bind time, so after a long press turns it
            // on, taps select instead of opening without any rebind.
            if (delegate != null && delegate.isInDeleteMode()) {
                delegate.onDidSelectItem(metadata.guid)
            } else {
                onClick(metadata)
            }
        }
        if (delegate != null) {
            binding.root.setOnLongClickListener {
                delegate.onDidLongPressItem(metadata.guid)
                // Returning true consumes the long press so it is not also handled as a click.
                true
            }
        } else {
            // Without a delegate a long press does nothing.
            binding.root.setOnLongClickListener(null)
        }
    }
}
