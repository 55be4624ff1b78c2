/*
 * Feeds a RecyclerView of catalog issues that can start with a shared latest-issue container at
 * position 0 and end with a footer view. Item count, view type and binding all come from the
 * issues list and the nullable footer and container fields, so setIssues and setFooter refresh the
 * whole list whenever those change. Position 0 binds the first issue into the container. Every
 * other issue position binds into a holder inflated from the grid item layout, and its clicks go
 * to onClickListener.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.foreignpolicy.android.R

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer

class IssuesAdapter @JvmOverloads constructor(
    private val context: Context,
    private val latestIssueViewContainer: LatestIssueViewContainer?,
    private val hideInfoArea: Boolean = false,
    private val onClickListener: (view: View, issue: CatalogEntry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var issues: List<CatalogEntry>? = null
    private var footerView: View? = null

    /**
     * The latest-issue view is not an extra row; it takes the place of the first issue. For
     * example, five issues plus a footer give a count of 6, with the footer at position 5.
     */
    override fun getItemCount(): Int = sequenceOf(
        0,
        if (footerView != null) 1 else 0,
        issues?.size ?: 0
    ).sum()

    override fun getItemViewType(position: Int): Int {
        return when {
            // The footer is checked first, so with no issues and a footer, position 0 is the
            // footer even when a container exists.
            footerView != null && position == itemCount - 1 -> FOOTER_VIEW
            isLatestIssueView(position) -> LATEST_ISSUE_VIEW
            else -> ISSUE_VIEW
        }
    }

    fun isLatestIssueView(position: Int): Boolean = latestIssueViewContainer != null && position == 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == FOOTER_VIEW) {
            // The same footer instance is returned each time, so the holder wraps whatever view
            // setFooter last stored.
            return ViewHolder(checkNotNull(footerView) { "footer view is null" })
        }

        val view = when (viewType) {
            LATEST_ISSUE_VIEW -> {
                // Android throws if a view that already has a parent is added to another one,
                // which is why the removal below is needed.
                val view = latestIssueViewContainer as View
                // Detach the shared container from any previous parent before reusing it
                (latestIssueViewContainer.parent as ViewGroup?)?.removeView(view)
                view
            }
            else -> {
                inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
            }
        }

        return IssueViewHolder(view, hideInfoArea = hideInfoArea)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == FOOTER_VIEW) {
            // Footer view doesn't need binding
            return
        }

        if (viewHolder !is IssueViewHolder) {
            // We exclusively bind issue views past this point
            return
        }

        val issues = issues ?: return
        // Issue positions map straight to list indices because the latest view shows issues[0] and
        // the footer sits after the last issue.
        val issue = issues[position] ?: return

        when {
            isLatestIssueView(position) -> {
                val latestIssueView = (viewHolder.itemView as LatestIssueViewContainer).latestIssueView
                latestIssueView.setIssue(issue)
                viewHolder.setIssueId(issue.uuid)
            }
            else -> {
                val imageView = viewHolder.imageView
                val context = imageView.context

                // A missing cover size falls back to 0 by 0 before the thumbnail size is worked
                // out.
                val size = ImageLoading.maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0))
                issue.coverImageUrl?.let { coverImageUrl ->
                    val scaledUrl = ScaledImageUrlProvider.scaledImageUrl(
                        coverImageUrl,
                        size,
                        1,
                        ScaledImageUrlProvider.ScaledImageMode.STRETCH
                    )
                    ImageLoading.loadImageWithPlaceholders(imageView.resources, scaledUrl, size, imageView)
                }
                // Holders are recycled, so without this an issue with no URL would keep showing
                // the previously bound cover.
                if (issue.coverImageUrl == null) ImageLoading.clearImage(imageView)

                viewHolder.title = issue.name
                viewHolder.setIssueId(issue.uuid)
                // The listener is set again on each bind, so it always reports the issue bound at
                // that moment. The latest-issue branch sets no listener here.
                viewHolder.itemView.setOnClickListener { onClickListener(viewHolder.itemView, issue) }
            }
        }
    }

    fun setFooter(footerView: View?) {
        this.footerView = footerView
        // Every row is rebound because adding or removing the footer changes both the count and
        // what the last position shows.
        notifyDataSetChanged()
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val LATEST_ISSUE_VIEW = 0
        private const val ISSUE_VIEW = 1
        private const val FOOTER_VIEW = 2
    }
}
