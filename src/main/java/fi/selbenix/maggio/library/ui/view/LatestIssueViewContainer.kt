/*
 * Inflates the issue layout into itself and shows a catalog entry through the inner
 * LatestIssueView. setIssue writes the title at once and starts an asynchronous cover load sized
 * from the screen width. The load's disposable and the pending entry are shared state. Detaching
 * cancels the load, and reattaching restarts it for an entry whose cover had not arrived.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.toEdition
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.disposables.Disposable
import java.net.URL

/**
 * The header of the issue shelf: the latest issue's cover (from the Editions cover provider, which
 * keeps it on the device) and its name (m_issue_view).
 */
class LatestIssueViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    val latestIssueView = LatestIssueView()
    private var coverLoad: Disposable? = null
    private var pendingIssue: CatalogEntry? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (coverLoad == null) pendingIssue?.let { latestIssueView.setIssue(it) }
    }

    override fun onDetachedFromWindow() {
        coverLoad?.dispose()
        coverLoad = null
        super.onDetachedFromWindow()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.m_issue_view, this, true)
    }

    inner class LatestIssueView {
        private val image: ImageView get() = findViewById(R.id.m_image)
        private val name: TextView get() = findViewById(R.id.m_name)

        fun setIssue(issue: CatalogEntry) {
            // Cancels any earlier load so a late cover of a previous entry cannot replace this
            // one. pendingIssue stays null when no load starts (no cover URL or no Editions
            // instance), so reattaching does not retry.
            coverLoad?.dispose()
            coverLoad = null
            pendingIssue = null
            name.text = context.getString(R.string.m_latest_issue_title, issue.name)
            val coverUrl = issue.coverImageUrl ?: return
            val editions = Provider.editionsStandalone.get() ?: return
            // A cover as wide as two thumbnails, centred above the grid.
            val box = ImageLoading.maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0), ImageLoading.displaySize(context).width / 2)
            // The image view takes the box size before the bitmap arrives, so the header's height
            // does not change when the cover appears.
            image.layoutParams = LayoutParams(box.width, box.height, Gravity.CENTER_HORIZONTAL)
            pendingIssue = issue
            // Both outcomes clear coverLoad and pendingIssue, so a finished or failed load is not
            // restarted on reattach. observeOn delivers them on the UI scheduler, where the image
            // view is updated.
            coverLoad = editions.coverProvider.getCover(issue.toEdition(), URL(coverUrl), box, false)
                .observeOn(UiScheduler.scheduler)
                .subscribeBy(onError = {
                    coverLoad = null
                    pendingIssue = null
                    Log.warn("No cover for ${issue.uuid}", it)
                }) {
                    coverLoad = null
                    pendingIssue = null
                    image.setImageBitmap(it)
                }
        }
    }
}
