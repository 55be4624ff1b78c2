/*
 * Opens an issue the moment it is on disk. Otherwise it starts one download per issue through the
 * edition presenter and keeps its Cancelable in a map keyed by the issue id. Each way a download
 * can end (completed, failed or cancelled) removes the map entry and reports null progress, so a
 * later tap can start the download again. The reader is opened only while the activity is not
 * finishing. An access error leads to the no-access dialog, and any other error to a short toast.
 */
package fi.selbenix.maggio.library.ui.editions

import android.app.Activity
import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.toEdition
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.onAccessNotAuthorized
import fi.selbenix.stubs.reader.StandInReaderActivity
import java.util.UUID

/**
 * Opens an issue from the issue screens: one on the device opens in the edition reader at once;
 * another is downloaded first (its access checked by the download info) and opens when it is
 * there. A refused access check shows the no-access dialog. [onProgress] hears of the download
 * (the percentage, null when it ends).
 */
class IssueOpener(
    private val activity: Activity,
    private val editions: EditionsStandalone,
    private val onProgress: (issueId: UUID, percent: Int?) -> Unit,
) {
    /**
     * Holds only the running downloads; a tap on an issue that is still in this map does nothing.
     */
    private val downloads = HashMap<UUID, Cancelable>()

    fun open(issue: CatalogEntry, page: Int = 0) {
        if (editions.downloads.isOnDisk(issue.uuid)) {
            openReader(issue.uuid, page)
            return
        }
        if (downloads.containsKey(issue.uuid)) return
        // If downloadEdition returns null, open ends without recording anything.
        val download = editions.editions.editionPresenter.downloadEdition(issue.toEdition(), object : EditionPresenter.DownloadListener {
            override fun onProgress(edition: Edition, downloadedBytes: Long, expectedTotalBytes: Long) {
                // Multiplying before dividing keeps the integer percentage exact: 2,500,000 of
                // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25. A total of 0 or less means
                // the size is unknown, so nothing is reported and nothing is divided by zero.
                if (expectedTotalBytes > 0) onProgress(edition.id, (downloadedBytes * 100 / expectedTotalBytes).toInt())
            }

            override fun onCompleted(edition: Edition) {
                downloads.remove(edition.id)
                onProgress(edition.id, null)
                // Opens at the page that was given to open, so a bookmark or a pick still lands on
                // its page after the download.
                if (!activity.isFinishing) openReader(edition.id, page)
            }

            override fun onFailed(edition: Edition, error: Throwable?) {
                downloads.remove(edition.id)
                onProgress(edition.id, null)
                Log.warn("Issue ${edition.id} not downloaded", error)
                if (activity.isFinishing) return
                // Only these four token and entitlement errors count as refused access; any other
                // error, including a null one, gives the toast.
                when (error) {
                    DownloadInfoException.NoToken, DownloadInfoException.NoEntitlements,
                    DownloadInfoException.EntitlementsExpired, DownloadInfoException.InvalidEntitlements ->
                        onAccessNotAuthorized(activity, LocaleContextHolder.localeContext)
                    else -> Toast.makeText(activity, R.string.m_issue_download_failed, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancelled(edition: Edition) {
                downloads.remove(edition.id)
                onProgress(edition.id, null)
            }
        }) ?: return
        downloads[issue.uuid] = download
    }

    private fun openReader(issueId: UUID, page: Int) {
        // Uses the id text as the reader's title when the catalogue has no entry for the issue.
        val name = editions.entry(issueId)?.name ?: issueId.toString()
        activity.startActivity(StandInReaderActivity.editionIntent(activity, editions.downloads.issueFolder(issueId), issueId.toString(), name, page))
    }

    /** Stops the downloads this opener started (the screen is gone). */
    fun cancelAll() {
        // Works on a copy, because a cancel that calls onCancelled at once removes its entry, and
        // that would change the map while it is being iterated.
        downloads.values.toList().forEach { it.cancel() }
    }
}
