package fi.selbenix.editions

import android.app.Activity
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.LibrarySync
import java.lang.ref.WeakReference

/**
 * Entry point to the Editions (replica issue) feature: the issue catalogue, its sync, the lookup
 * of its editions ([editionProvider]), the issue downloads ([editionPresenter]) and the issues on
 * the device ([downloadedEditionsProvider]), and the reader screen that is open, if any.
 */
class Editions(
    val issueCatalog: IssueCatalog,
    val librarySync: LibrarySync,
    val editionProvider: EditionProvider?,
    val editionPresenter: EditionPresenter,
    val downloadedEditionsProvider: DownloadedEditionsProvider,
) {
    // Weak, so a reader that is destroyed without closing is not kept alive here.
    private var openReader: WeakReference<Activity>? = null

    /** Loads the issue list again; [completion] runs on the main thread with whether it loaded. */
    fun updateFeed(completion: (success: Boolean) -> Unit) {
        issueCatalog.updateIssues(completion)
    }

    /** The reader screen reports itself here when it opens, so it can be closed from outside. */
    fun onEditionReaderOpened(reader: Activity) {
        openReader = WeakReference(reader)
    }

    /** Closes the open edition reader screen; does nothing when none is open. */
    fun closeEditionReader() {
        val reader = openReader?.get()
        openReader = null
        if (reader != null && !reader.isFinishing) {
            reader.finish()
        }
    }
}
