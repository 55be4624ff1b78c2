/*
 * Feeds a RecyclerView one fixed header view followed by one cover item per bookmark. Adapter
 * position 0 is always the header, and position n shows bookmark n-1 of the list passed to
 * setBookmarks. Click callbacks and selection queries receive that bookmark index, not the adapter
 * position. The header shows only while the list holds at least one bookmark.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.foreignpolicy.android.R

import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark

/**
 * The single headerView instance backs the header holder; when selectionDelegate is null, no item
 * is marked selected.
 */
public class BookmarksAdapter(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (Bookmark, Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    public interface SelectionDelegate {
        public fun isSelected(position: Int): Boolean
    }

    public class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Null until setBookmarks is called; the whole list is replaced there, never changed in place.
     */
    private var bookmarks: List<Bookmark>? = null
    private val inflater = LayoutInflater.from(context)

    // Position 0 is the header view, the rest are bookmarks
    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder relies on these two values: 0 builds the header holder, 1 a bookmark
        // item.
        return if (position == 0) 0 else 1
    }

    override fun getItemCount(): Int {
        // Example: 3 bookmarks give 4 items, the header plus 3; a null or empty list gives 0, so
        // the header disappears too.
        return if (bookmarks.isNullOrEmpty()) {
            0
        } else {
            bookmarks!!.size + 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            ViewHolder(headerView)
        } else {
            IssueViewHolder(
                inflater.inflate(
                    R.layout.m_recycler_grid_item_issue,
                    parent,
                    false
                ), false
            )
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 needs no binding because the header view is supplied ready-made.
        if (position > 0) {
            val issueViewHolder = viewHolder as IssueViewHolder
            // Example: adapter position 3 binds bookmarks[2].
            val bookmarkPosition = position - 1
            val bookmark = bookmarks?.get(bookmarkPosition)

            if (bookmark != null) {
                val view = issueViewHolder.imageView
                val maxSize = ImageLoading.maximumSizeForCoverThumbnail(
                    view.context,
                    minimumPlaceholderImageSize
                )
                val maxSizeScreenUrl = ScaledImageUrlProvider.scaledImageUrl(
                    bookmark.thumbnailUrl.toString(),
                    maxSize,
                    1,
                    ScaledImageUrlProvider.ScaledImageMode.CROP
                )
                ImageLoading.loadImageWithPlaceholders(
                    view.resources,
                    maxSizeScreenUrl,
                    maxSize,
                    view
                )
                issueViewHolder.setTitle(bookmark.description)
                // Comparing with true makes a missing delegate count as unselected.
                issueViewHolder.isSelected = selectionDelegate?.isSelected(bookmarkPosition) == true
                // A new listener is set on every bind, so a recycled holder never reports the
                // bookmark it showed before.
                issueViewHolder.itemView.setOnClickListener {
                    onClickListener(bookmark, bookmarkPosition)
                }
            }
        }
    }

    public fun setBookmarks(bookmarks: List<Bookmark>?) {
        this.bookmarks = bookmarks
        // Triggers a full refresh, which rebinds every row, the header included.
        notifyDataSetChanged()
    }
}
