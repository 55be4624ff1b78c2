/*
 * Keeps each downloaded issue in a folder under the root, named by its id, and runs each new
 * download in two asynchronous steps: a download-info request, then a Fetch manifest download into
 * that folder. The marker file is what isOnDisk checks, so downloadedEditions and downloadEdition
 * agree on which issues count as downloaded. For each download, the info callback, the delegate
 * and the returned Cancelable share one cancelled flag and one Download handle. Listener calls are
 * posted to the UI thread and dropped if cancel has happened by the time they run.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProvider
import fi.selbenix.editions.reader.rendering.RuleEngine
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import java.io.File
import java.util.UUID

/**
 * The issues on this device: an issue is downloaded after the access check ([DistDownloadInfoProvider]
 * gives its download info) by its manifest, the info's archive URL, into its own folder under
 * [rootFolder] (the pages under `pages/`); a marker file tells that the whole issue is there. The
 * rule engine learns when an issue's download begins and ends. The listener is told on the main thread.
 */
class IssueDownloads internal constructor(
    private val rootFolder: File,
    private val downloadInfoProvider: DistDownloadInfoProvider,
    private val fetch: Fetch,
    private val ruleEngine: RuleEngine,
    private val editionForId: (UUID) -> Edition?,
) : EditionPresenter, DownloadedEditionsProvider {

    fun issueFolder(id: UUID): File = File(rootFolder, id.toString())

    /**
     * A folder without the marker, such as one left by a failed or interrupted download, counts as
     * not on disk.
     */
    fun isOnDisk(id: UUID): Boolean = File(issueFolder(id), COMPLETE_MARKER).exists()

    /** The page files of a downloaded issue, in page order. */
    fun pageFiles(id: UUID): List<File> =
        File(issueFolder(id), "pages").listFiles().orEmpty()
            .sortedWith(compareBy({ it.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE }, { it.name }))

    /**
     * Skips folder names that are not UUIDs, folders without the marker, and ids that editionForId
     * cannot resolve.
     */
    override fun downloadedEditions(): List<DownloadedEdition> =
        rootFolder.listFiles().orEmpty()
            .mapNotNull { runCatching { UUID.fromString(it.name) }.getOrNull() }
            .filter(::isOnDisk)
            .mapNotNull(editionForId)
            .map { DownloadedEdition(it, issueFolder(it.id)) }

    override fun downloadEdition(edition: Edition, listener: EditionPresenter.DownloadListener): Cancelable? {
        // For an issue already on disk, nothing starts, the listener hears nothing, and the caller
        // gets null instead of a Cancelable.
        if (isOnDisk(edition.id)) return null
        val id = edition.id.toString()
        // Cancel can come before the download info arrives; download is then still null, and the
        // info callback returns at once when it sees the flag.
        var cancelled = false
        var download: Download? = null
        downloadInfoProvider.downloadInfo(id, edition.isAvailableForFree) { info, exception, error ->
            if (cancelled) return@downloadInfo
            if (info == null) {
                Log.warn("No download info for $id: $error", exception)
                // Without a credential the answer may come on the entitlements' thread.
                UiThreadExecutor.execute { if (!cancelled) listener.onFailed(edition, DownloadInfoException.from(error, exception)) }
                return@downloadInfo
            }
            val folder = issueFolder(edition.id).apply { mkdirs() }
            // Every later path calls downloadDidEnd once: failure, success, or a null download
            // handle.
            ruleEngine.downloadBegan(id)
            download = fetch.startDownloadingManifest(
                info.archiveUrl.toString(),
                File(folder, MANIFEST).path,
                folder.path,
                object : Download.DownloadDelegate {
                    override fun onDownloadFail(aDownload: Download, aException: Exception?) {
                        ruleEngine.downloadDidEnd(id)
                        UiThreadExecutor.execute { if (!cancelled) listener.onFailed(edition, aException) }
                    }

                    override fun onDownloadSuccess(aDownload: Download) {
                        ruleEngine.downloadDidEnd(id)
                        // The marker is created only here, after a successful download, so
                        // isOnDisk turns true only then.
                        File(folder, COMPLETE_MARKER).createNewFile()
                        UiThreadExecutor.execute { if (!cancelled) listener.onCompleted(edition) }
                    }

                    override fun onDownloadProgress(aDownload: Download, aBytesDownloaded: Long, aTotalBytes: Long) {
                        UiThreadExecutor.execute { if (!cancelled) listener.onProgress(edition, aBytesDownloaded, aTotalBytes) }
                    }

                    // Per-file notices are ignored; progress reaches the listener through
                    // onDownloadProgress.
                    override fun onFileDownloadedToRelativePath(aDownload: Download, aRelativePath: String) = Unit
                },
            )
            // If Fetch returns no download, this is reported as a failure with a null exception.
            if (download == null) {
                ruleEngine.downloadDidEnd(id)
                UiThreadExecutor.execute { if (!cancelled) listener.onFailed(edition, null) }
            }
        }
        return object : Cancelable {
            override fun cancel() {
                // A repeated cancel does nothing. onCancelled runs on the caller's thread, not
                // posted; any posted callback that runs afterwards sees the flag and stays silent.
                if (cancelled) return
                cancelled = true
                download?.cancel()
                listener.onCancelled(edition)
            }
        }
    }

    private companion object {
        const val COMPLETE_MARKER = ".complete"
        const val MANIFEST = "manifest.json"
    }
}
