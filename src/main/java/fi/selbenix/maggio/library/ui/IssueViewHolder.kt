package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R
import java.util.UUID

/**
 * A cover in an issue grid (m_recycler_grid_item_issue, its springboard form, or the latest-issue
 * view): the cover image, the title below it (none with [hideInfoArea]), the selection overlay and
 * the download progress over the cover.
 */
class IssueViewHolder(itemView: View, private val hideInfoArea: Boolean) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView = itemView.findViewById(R.id.m_image)
    private val titleView: TextView? = itemView.findViewById(R.id.m_name)
    private val selectedOverlay: View? = itemView.findViewById(R.id.m_selected_issue_overlay)
    private val progressContainer: View? = itemView.findViewById(R.id.m_issue_loading_progress)
    private val progressText: TextView? = itemView.findViewById(R.id.m_progress_text)

    /** The issue the holder shows now. */
    var issueId: UUID? = null
        private set

    @set:JvmName("assignTitle")
    var title: String?
        get() = titleView?.text?.toString()
        set(value) = setTitle(value)

    var isSelected: Boolean = false
        set(value) {
            field = value
            selectedOverlay?.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        if (hideInfoArea) titleView?.visibility = View.GONE
        itemView.findViewById<View>(R.id.m_info_area)?.visibility = if (hideInfoArea) View.GONE else View.VISIBLE
    }

    fun setTitle(title: String?) {
        titleView?.text = title
    }

    fun setIssueId(issueId: UUID) {
        if (this.issueId != issueId) showProgress(null)
        this.issueId = issueId
    }

    /** Shows [text] (e.g. "40 %") over the cover while the issue downloads; null hides it. */
    fun showProgress(text: String?) {
        progressContainer?.visibility = if (text != null) View.VISIBLE else View.GONE
        progressText?.text = text
    }
}
