/*
 * The type argument decides in onCreateView which layout and adapter are used. Each branch stores
 * a show lambda that fills its adapter from the catalogue, the bookmarks or the product access.
 * show runs after the feed update in onStart and again on every sync-ended broadcast received
 * between onStart and onStop. Editorial picks take a separate path that builds plain views into a
 * GridLayout inside a coroutine. Download progress goes from IssueOpener to showProgress, which
 * updates the issue cells now on screen whose issue id matches.
 */
package fi.selbenix.maggio.library.ui.editions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.gridlayout.widget.GridLayout
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.minimumPlaceholderImageSize
import kotlinx.coroutines.launch
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.BookmarksAdapter
import fi.selbenix.maggio.library.ui.CatalogEntryGroup
import fi.selbenix.maggio.library.ui.IssueViewHolder
import fi.selbenix.maggio.library.ui.IssuesAdapter
import fi.selbenix.maggio.library.ui.SpringboardAdapter
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import java.util.UUID

/**
 * An issue screen of the config's issue tabs, by the tab's type: `issues` (the shelf: the latest
 * issue, then all issues), `springboard` (the issues the user can read, then those to buy),
 * `bookmarks` (the edition bookmarks) or `editorial_picks` (the editorial picks). The catalogue is shown as loaded on the device and again
 * after each catalogue sync; a tap opens the issue ([IssueOpener]), a pick its issue at its page.
 */
class IssuesFragment : Fragment() {
    /**
     * A missing argument gives "", which falls to the else branch and shows the issues shelf.
     */
    private val type: String get() = requireArguments().getString(ARG_TYPE).orEmpty()
    private var editions: EditionsStandalone? = null
    private var opener: IssueOpener? = null
    private var grid: RecyclerView? = null
    /**
     * Stays null for editorial picks and when no editions instance is available, so onStart and
     * the receiver then refresh nothing.
     */
    private var show: (() -> Unit)? = null

    /**
     * Runs the current show again, so the list picks up the catalogue that the finished sync
     * brought.
     */
    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            show?.invoke()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (type == TYPE_EDITORIAL_PICKS) return picksView(inflater, container)
        // Bookmarks have their own layout and grid id; the issues and springboard types share the
        // springboard layout.
        val view = inflater.inflate(if (type == TYPE_BOOKMARKS) R.layout.m_fragment_bookmarks else R.layout.m_fragment_springboard_tabs, container, false)
        val grid = view.findViewById<RecyclerView>(if (type == TYPE_BOOKMARKS) R.id.m_grid else R.id.m_springboard_grid)
        this.grid = grid
        // Without an editions instance, the empty layout is returned and editions, opener and show
        // stay null.
        val editions = Provider.editionsStandalone.get() ?: return view
        this.editions = editions
        val opener = IssueOpener(requireActivity(), editions, ::showProgress).also { opener = it }
        val context = requireContext()
        val layoutManager = GridLayoutManager(context, COLUMNS)
        grid.layoutManager = layoutManager
        when (type) {
            TYPE_BOOKMARKS -> {
                // A bookmark whose issue is no longer in the catalogue ignores the tap.
                val adapter = BookmarksAdapter(context, View(context), { bookmark, _ ->
                    editions.entry(bookmark.issueId)?.let { opener.open(it, bookmark.pageIndex) }
                })
                // The item at position 0 takes both columns, and every other item takes one.
                layoutManager.spanSizeLookup = fullWidthAt { it == 0 }
                grid.adapter = adapter
                show = { adapter.setBookmarks(editions.bookmarks.all()) }
            }
            TYPE_SPRINGBOARD -> {
                val adapter = SpringboardAdapter(context, SpringboardConfig.IssueTitle.TITLE, null) { opener.open(it) }
                grid.adapter = adapter
                // Every row whose view type is not VIEW_TYPE_ISSUE takes both columns, so only
                // issue cells sit two to a row.
                layoutManager.spanSizeLookup = fullWidthAt { adapter.getItemViewType(it) != VIEW_TYPE_ISSUE }
                // An empty half is passed as null, not as an empty group.
                show = {
                    // Readable: free, on the device, or of a product the signed-in user's product access grants.
                    val productAccess = ProductAccessInformationProvider.INSTANCE.productAccessInformation
                    val (withAccess, withoutAccess) = editions.editions.issueCatalog.allIssues().partition {
                        // For example, a paid issue that is already downloaded counts as readable.
                        // With no product access information, only free issues and downloaded
                        // issues count as readable.
                        it.isAvailableFree || editions.downloads.isOnDisk(it.uuid) ||
                            productAccess?.getDescription(it.productTag)?.access == true
                    }
                    adapter.setIssuesSections(
                        withAccess.takeIf { it.isNotEmpty() }?.let { CatalogEntryGroup(getString(R.string.m_springboard_issues_with_access), it) },
                        withoutAccess.takeIf { it.isNotEmpty() }?.let { CatalogEntryGroup(getString(R.string.m_springboard_issues_without_access), it) },
                    )
                }
            }
            else -> {
                val adapter = IssuesAdapter(context, LatestIssueViewContainer(context)) { _, issue -> opener.open(issue) }
                grid.adapter = adapter
                // The latest-issue view takes the full width, and the issues below it sit two to a
                // row.
                layoutManager.spanSizeLookup = fullWidthAt { adapter.isLatestIssueView(it) }
                show = { adapter.setIssues(editions.editions.issueCatalog.allIssues()) }
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so a sync that ends while the screen is stopped
        // is not heard; the next onStart shows the current catalogue anyway.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncReceiver, IntentFilter(SyncBroadcaster.ACTION_SYNC_ENDED))
        // The catalogue on the device, until a sync brings a newer one.
        editions?.editions?.updateFeed { if (isAdded) show?.invoke() }
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver)
        super.onStop()
    }

    override fun onDestroyView() {
        // Downloads started from this screen stop when its view goes away.
        opener?.cancelAll()
        opener = null
        // With grid cleared, a progress report that arrives after the view is gone returns early
        // in showProgress.
        grid = null
        super.onDestroyView()
    }

    /**
     * The editorial picks: each its image, banner and headline; a tap opens its issue at its page (page_number
     * counts from 1).
     */
    private fun picksView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.m_editorial_picks_group, container, false)
        val editions = Provider.editionsStandalone.get() ?: return view
        // Progress is ignored here, because the picks screen has no issue cells to update.
        val opener = IssueOpener(requireActivity(), editions) { _, _ -> }.also { opener = it }
        val grid = view.findViewById<GridLayout>(R.id.m_editorial_picks_group_grid)
        grid.columnCount = COLUMNS
        // The coroutine is tied to the view's lifecycle, so it stops when the view is destroyed;
        // it runs on the main thread, where the views are built.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed load is logged and leaves an empty grid.
            val picks = runCatching { editions.editorialPicks() }.onFailure { Log.warn("No editorial picks", it) }.getOrDefault(emptyList())
            // The catalogue on the device, for the picks' issues.
            editions.editions.updateFeed { }
            picks.forEach { pick ->
                val item = LinearLayout(grid.context).apply { orientation = LinearLayout.VERTICAL }
                // Every pick gets the same image size, worked out once from the cover thumbnail
                // size.
                val size = ImageLoading.maximumSizeForCoverThumbnail(grid.context, minimumPlaceholderImageSize)
                val image = ImageView(grid.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                item.addView(image, LinearLayout.LayoutParams(size.width, size.height))
                ImageLoading.loadImageWithPlaceholders(pick.imageUrl, image)
                item.addView(TextView(grid.context).apply { text = pick.banner })
                item.addView(TextView(grid.context).apply { text = pick.headline })
                item.setOnClickListener {
                    // A guid that is not a valid UUID, or one with no catalogue entry, gives null,
                    // and the tap only logs a warning.
                    val issue = runCatching { UUID.fromString(pick.maggioGuid) }.getOrNull()?.let(editions::entry)
                    // For example, a page_number of 3 opens page index 2.
                    if (issue != null) opener.open(issue, pick.pageNumber - 1) else Log.warn("No issue ${pick.maggioGuid} for a pick")
                }
                grid.addView(item)
            }
            grid.requestLayout()
        }
        return view
    }

    private fun showProgress(issueId: UUID, percent: Int?) {
        val grid = grid ?: return
        // Only the cells now attached to the grid are visited, so an issue scrolled off screen is
        // skipped.
        for (i in 0 until grid.childCount) {
            val holder = grid.getChildViewHolder(grid.getChildAt(i)) as? IssueViewHolder ?: continue
            // A null percent, sent when the download ends, is passed on as null; otherwise the
            // percent is formatted into the progress string.
            if (holder.issueId == issueId) holder.showProgress(percent?.let { getString(R.string.m_issue_download_progress, it) })
        }
    }

    private fun fullWidthAt(isFullWidth: (Int) -> Boolean) = object : GridLayoutManager.SpanSizeLookup() {
        // A full-width item takes all COLUMNS spans, and any other item takes one.
        override fun getSpanSize(position: Int): Int = if (isFullWidth(position)) COLUMNS else 1
    }

    companion object {
        const val TYPE_ISSUES = "issues"
        const val TYPE_SPRINGBOARD = "springboard"
        const val TYPE_BOOKMARKS = "bookmarks"
        const val TYPE_EDITORIAL_PICKS = "editorial_picks"
        private const val ARG_TYPE = "type"
        private const val COLUMNS = 2
        /**
         * Compared with the values from SpringboardAdapter.getItemViewType to tell issue cells
         * from the other rows.
         */
        private const val VIEW_TYPE_ISSUE = 1

        /**
         * The type should be one of the TYPE_ constants; any other value shows the issues shelf.
         */
        fun create(type: String) = IssuesFragment().apply { arguments = bundleOf(ARG_TYPE to type) }
    }
}
