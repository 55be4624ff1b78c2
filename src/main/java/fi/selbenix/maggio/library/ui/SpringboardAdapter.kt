/*
 * Feeds a RecyclerView grid of catalog issues, which may be split into an accessible section and a
 * non-accessible section, with an optional footer view at the end. setIssuesSections and setFooter
 * store state and trigger a full rebind. getItemCount, getItemViewType and issueAt all derive
 * positions from the same layout. When both sections are present, a separator precedes each
 * section; otherwise issues start at position 0. onBindViewHolder loads the cover, sets the title
 * chosen by issueTitle, and sends taps with the bound entry to onClickListener.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.foreignpolicy.android.R

import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.model.SpringboardConfig

internal class SpringboardAdapter(
    context: Context,
    private val issueTitle: SpringboardConfig.IssueTitle,
    private val columnCount: Int?,
    private val onClickListener: (CatalogEntry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Per-column width cap used when a fixed column count is given: a display width of 1080 with 3
     * columns gives 360, and integer division drops any remainder.
     */
    private val fixedColumnCountMaxCoverWidth: Int? = columnCount?.let {
        val displaySize = ImageLoading.displaySize(context)
        displaySize.width / it
    }

    private var issuesWithAccess: CatalogEntryGroup? = null
    private var issuesWithNoAccess: CatalogEntryGroup? = null
    /**
     * The footer item shows this stored view; the adapter never inflates a footer itself.
     */
    private var footerView: View? = null

    override fun getItemCount(): Int {
        var count = 0
        if (footerView != null) {
            count += 1
        }

        // Example: 3 accessible issues and 2 other issues with a footer give 3 + 2 + 2 + 1 = 8
        // items.
        if (issuesWithAccess != null && issuesWithNoAccess != null) {
            // both issue sections plus a separator before each
            count += (issuesWithAccess?.issues?.size ?: 0) + (issuesWithNoAccess?.issues?.size ?: 0) + 2
        } else if (issuesWithAccess != null) {
            count += issuesWithAccess?.issues?.size ?: 0
        } else {
            // Also reached when both sections are null, which adds 0, so at most the footer is
            // shown.
            count += issuesWithNoAccess?.issues?.size ?: 0
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 accessible issues, the separators sit at positions 0 and 4; with only one section
        // there are no separators.
        return when {
            // Footer last item
            footerView != null && position == itemCount - 1 -> VIEW_TYPE_FOOTER

            // Separator first and middle item
            issuesWithAccess != null && issuesWithNoAccess != null &&
                    (position == 0 || position == (issuesWithAccess?.issues?.size ?: 0) + 1) -> VIEW_TYPE_SEPARATOR

            // Normal item
            else -> VIEW_TYPE_ISSUE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Footer holders wrap the stored view itself rather than a freshly inflated one.
            VIEW_TYPE_FOOTER -> ViewHolder(footerView ?: throw IllegalStateException("footer view is null"))
            VIEW_TYPE_SEPARATOR -> {
                val view = inflater.inflate(R.layout.m_springboard_group_separator, parent, false)
                ViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false)
                // The second argument is true only when titles are configured as NONE.
                IssueViewHolder(view, issueTitle == SpringboardConfig.IssueTitle.NONE)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_FOOTER -> {
                // Do nothing
            }
            VIEW_TYPE_SEPARATOR -> {
                val textView = viewHolder.itemView.findViewById<TextView>(R.id.m_group_separator_text)
                textView.text = textForHeaderAt(position)
            }
            VIEW_TYPE_ISSUE -> {
                if (viewHolder is IssueViewHolder) {
                    val catalogEntry = issueAt(position) ?: return
                    val imageView = viewHolder.imageView

                    // With a fixed column count, the per-column width is passed as an extra limit;
                    // otherwise the two-argument overload is used, and a missing cover size is
                    // passed as 0 by 0.
                    val maximumSizeForCoverThumbnail = fixedColumnCountMaxCoverWidth?.let {
                        ImageLoading.maximumSizeForCoverThumbnail(imageView.context, catalogEntry.coverImageSize
                            ?: IntSize(0, 0), it)
                    } ?: ImageLoading.maximumSizeForCoverThumbnail(imageView.context, catalogEntry.coverImageSize
                        ?: IntSize(0, 0))
                    catalogEntry.coverImageUrl?.let {
                        val panelImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                            it,
                            maximumSizeForCoverThumbnail,
                            1,
                            ScaledImageUrlProvider.ScaledImageMode.STRETCH
                        )

                        ImageLoading.loadImageWithPlaceholders(
                            imageView.resources,
                            panelImageUrl,
                            maximumSizeForCoverThumbnail,
                            imageView
                        )
                    }
                    // Holders are recycled, so without clearing, an entry with no cover would show
                    // the image last loaded into this view.
                    if (catalogEntry.coverImageUrl == null) ImageLoading.clearImage(imageView)

                    val title = when (issueTitle) {
                        SpringboardConfig.IssueTitle.PRODUCT -> catalogEntry.productName
                        SpringboardConfig.IssueTitle.TITLE -> catalogEntry.name
                        SpringboardConfig.IssueTitle.NONE -> ""
                    }

                    viewHolder.setTitle(title)
                    viewHolder.setIssueId(catalogEntry.uuid)
                    // The listener is replaced on each bind, so a recycled item reports the entry
                    // it now shows.
                    viewHolder.itemView.setOnClickListener {
                        onClickListener(catalogEntry)
                    }
                }
            }
        }
    }

    public fun setIssuesSections(issuesWithAccess: CatalogEntryGroup?, issuesWithNoAccess: CatalogEntryGroup?) {
        this.issuesWithAccess = issuesWithAccess
        this.issuesWithNoAccess = issuesWithNoAccess
        // A change of section can shift every position, so the whole list is rebound.
        notifyDataSetChanged()
    }

    private fun issueAt(position: Int): CatalogEntry? {
        val entry = when {
            // With a single section there is no separator, so the position is the list index.
            issuesWithAccess != null && issuesWithNoAccess == null -> {
                issuesWithAccess?.issues?.get(position)
            }
            issuesWithAccess == null && issuesWithNoAccess != null -> {
                issuesWithNoAccess?.issues?.get(position)
            }
            else -> {
                // Check with or without access
                val issueEntriesSize = issuesWithAccess?.issues?.size ?: 0
                // Example with 3 accessible issues: position 2 maps to accessible index 1, and
                // position 5 maps to 5 - 4 - 1 = 0 in the other section; position 4 passes this
                // test but is a separator, so getItemViewType never sends it here.
                if (position <= issueEntriesSize + 1) {
                    // With access
                    // position -1 to adjust header
                    issuesWithAccess?.issues?.get(position - 1)
                } else {
                    // No access
                    // (position - sizeOfAllElements in section with access) -1 to adjust header
                    issuesWithNoAccess?.issues?.get(position - (issueEntriesSize + 1) - 1)
                }
            }
        }
        return entry
    }

    private fun textForHeaderAt(position: Int): String {
        // Separators exist only when both sections are present; position 0 gets the first
        // section's title and the other separator gets the second's.
        if (issuesWithAccess == null || issuesWithNoAccess == null) {
            Log.error("Headers are only display when there are issues with and without access")
            return ""
        } else {
            // We have both sections
            return if (position == 0) issuesWithAccess?.title ?: ""
            else issuesWithNoAccess?.title ?: ""
        }
    }

    // Subviews
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Footer
    public fun setFooter(footerView: View?) {
        /**
         * Passing null removes the footer item, so the count drops by one on the rebind.
         */
        this.footerView = footerView
        notifyDataSetChanged()
    }

    // Constants
    companion object {
        private const val VIEW_TYPE_ISSUE = 1
        private const val VIEW_TYPE_SEPARATOR = 0
        private const val VIEW_TYPE_FOOTER = 2
    }
}
