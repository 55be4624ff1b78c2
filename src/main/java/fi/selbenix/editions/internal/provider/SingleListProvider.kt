/*
 * Keeps a feed's issues catalog file up to date and reports through a Single whether it was
 * rewritten. When an issues hash is stored, it requests a diff against that hash and patches the
 * saved catalog. Otherwise it downloads the whole catalog, passing the stored etag. Completion
 * listeners hand each finished download to backgroundExecutor. Most diff failures fall back to a
 * full download. The etag and hash stores are kept in step with the file on disk, so a later
 * update never diffs against a catalog that was not saved.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.Executor

/**
 * issuesOrgJsonFileFactory may return null, and each caller treats that as a failure.
 */
internal class SingleListProvider(
    private val url: String,
    private val downloadQueue: IUrlDownloadQueue,
    internal val issuesEtagStore: IssuesEtagStore,
    internal val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesOrgJsonFileFactory: (id: String) -> File?
) : EditionsProvider {
    /**
     * Key used for the etag store, the hash store and the catalog file alike.
     */
    internal val feedId: String = urlToId(url)

    /**
     * Returns null for an empty body, a body with no "issues_hash" key, or a body that does not
     * parse as JSON. A parse failure is logged rather than thrown.
     */
    private fun getIssuesHash(download: URLDownload): String? {
        val data = download.downloadedBytes
        if (data.isEmpty()) {
            return null
        }

        return try {
            val json = JSONObject(download.responseAsUTF8String)
            if (!json.has("issues_hash")) {
                return null
            }

            json.getString("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * A body counts as a diff only if it has "issues_hash" and no "issues". An empty or unparsable
     * body returns false, so the caller handles it as a full catalog.
     */
    private fun isDiffResponse(download: URLDownload): Boolean {
        val data = download.downloadedBytes
        if (data.isEmpty()) {
            return false
        }

        try {
            val json = JSONObject(download.responseAsUTF8String)
            return !json.has("issues") && json.has("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            return false
        }
    }

    /**
     * Runs on backgroundExecutor. A cancelled download ends in an error and an unchanged catalog
     * yields false. Every other failure here calls retryWithFullDownload.
     */
    private fun processDiffDownload(download: URLDownload, subject: SingleSubject<Boolean>) {
        backgroundExecutor.execute {
            if (download.isCanceled) {
                subject.onError(Exception("download cancelled"))
                return@execute
            }

            if (download.httpStatusCode != HttpURLConnection.HTTP_OK) {
                // Try full download
                retryWithFullDownload(subject)
                return@execute
            }

            val data = download.downloadedBytes
            if (data.isEmpty()) {
                // Try full download
                retryWithFullDownload(subject)
                return@execute
            }

            // Process diff
            val catalogDiff = CatalogDiff.fromData(download.responseAsUTF8String)
            if (catalogDiff == null) {
                // Try full download
                retryWithFullDownload(subject)
                return@execute
            }
            // Nothing to apply, so the file and both stores stay as they are.
            if (!catalogDiff.containsChanges) {
                subject.onSuccess(false)
                return@execute
            }

            // Apply diff to existing catalog
            val catalogFile = issuesOrgJsonFileFactory(feedId)
            if (catalogFile == null) {
                // Try full download
                retryWithFullDownload(subject)
                return@execute
            }
            val existingCatalog = Helpers.loadStringFromDisk(catalogFile)
            if (existingCatalog == null) {
                // Try full download
                retryWithFullDownload(subject)
                return@execute
            }

            // The hash and etag are stored only after the patched catalog is written. This keeps
            // the stored hash matching the file that the next diff will be applied to.
            applyDiffToCatalog(existingCatalog, download, catalogDiff).success {
                if (Helpers.saveStringToDisk(catalogFile, it)) {
                    // Save issues hash from the diff and etag of the download
                    issuesHashStore.saveIssuesHashForFeedId(
                        feedId,
                        catalogDiff.issuesHash
                    )
                    issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                    subject.onSuccess(true)

                    Log.debug("diff applied with success to " + feedId)
                } else {
                    // Try full download
                    retryWithFullDownload(subject)
                }
            }.error {
                // Try full download
                retryWithFullDownload(subject)
            }
        }
    }

    /**
     * Handles both plain catalog requests and a diff request whose body turned out to be a full
     * catalog.
     */
    private fun processFullDownload(download: URLDownload, subject: SingleSubject<Boolean>) {
        backgroundExecutor.execute {
            if (download.isCanceled) {
                subject.onError(Exception("download cancelled"))
                return@execute
            }

            val httpResponseCode = download.httpStatusCode
            val data = download.downloadedBytes

            // Clearing both stores means the next update takes the full path with no stored etag.
            if (data.isEmpty() && httpResponseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // reset feed
                issuesEtagStore.saveEtagForFeedId(feedId, null)
                issuesHashStore.saveIssuesHashForFeedId(feedId, null)

                subject.onError(Exception("download is empty"))
                return@execute
            }

            when (httpResponseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val issuesJsonFile = issuesOrgJsonFileFactory(feedId)
                    if (issuesJsonFile != null) {
                        // The hash is read from the same body that is written to disk, so it
                        // describes exactly the saved catalog.
                        val issuesHash = getIssuesHash(download)
                        if (Helpers.saveBytesToDisk(issuesJsonFile, data)) {
                            subject.onSuccess(true)
                            issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                        } else {
                            subject.onError(Exception("Unable to save issues json file for feed: $url"))

                            // A catalog that could not be saved must not leave a hash or etag
                            // behind. Otherwise the next update would diff against it.
                            issuesEtagStore.saveEtagForFeedId(feedId, null)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                        }
                    } else {
                        subject.onError(Exception("Unable to access issues json file for feed: $url"))

                        issuesEtagStore.saveEtagForFeedId(feedId, null)
                        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    }
                }
                // The stored etag still matches, so the existing file is current and the result is
                // false.
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    subject.onSuccess(false)
                }
                else -> {
                    subject.onError(Exception("Unexpected status code from feed: $url"))
                }
            }
        }
    }

    /**
     * With the hash cleared, update chooses startFullCatalogUpdate. That path cannot fall back
     * again, so this retry happens at most once per call. Clearing the etag means
     * configureUrlDownload gets null instead of a value tied to a catalog that may be stale.
     */
    internal fun retryWithFullDownload(subject: SingleSubject<Boolean>) {
        // Reset etag and issues hash and download normally
        issuesHashStore.saveIssuesHashForFeedId(
            feedId,
            null
        )
        issuesEtagStore.saveEtagForFeedId(feedId, null)
        update(subject)
    }

    private fun startDiffCatalogUpdate(issuesHash: String, subject: SingleSubject<Boolean>) {
        // Example: a url ending in "feed/" with hash "h1" gives "feed/diff/h1". removeSuffix stops
        // a trailing slash from producing "//".
        val urlStr = url.removeSuffix("/") + "/diff/" + issuesHash
        val url = URLDownload.getUrlFromString(urlStr)
        // An unparsable diff url fails the update directly instead of falling back to a full
        // download.
        if (url == null) {
            subject.onError(Exception(""))
            return
        }

        val diffDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        diffDownload.readTimeout = 60000
        diffDownload.setListener(object : URLDownload.Listener() {
            override fun onCompletion(
                download: URLDownload,
                succeeded: Boolean,
                error: Exception?
            ) {
                if (succeeded) {
                    // The diff endpoint may answer with a full catalog, which is then saved like a
                    // normal full download.
                    if (isDiffResponse(download)) {
                        processDiffDownload(download, subject)
                    } else {
                        processFullDownload(download, subject)
                    }
                } else {
                    // A transport failure passes its error straight to the subject, with no
                    // full-download fallback.
                    subject.onError(error)
                }
            }
        })
        downloadQueue.queueDownload(diffDownload)
    }

    /**
     * The stored etag is handed to configureUrlDownload. After retryWithFullDownload it is null.
     */
    private fun startFullCatalogUpdate(subject: SingleSubject<Boolean>) {
        val download = configureUrlDownload(
            url,
            downloadQueue,
            issuesEtagStore.etagForFeedId(feedId),
            null
        ).apply {
            setListener(object : URLDownload.Listener() {
                override fun onCompletion(
                    download: URLDownload,
                    isSuccess: Boolean,
                    error: Exception?
                ) {
                    if (isSuccess) {
                        processFullDownload(download, subject)
                    } else {
                        // As with the diff request, a failed download is reported as an error with
                        // no retry.
                        subject.onError(error)
                    }
                }
            })
        }

        downloadQueue.queueDownload(download)
    }

    /**
     * A stored issues hash is the only condition for trying the diff path first.
     */
    private fun update(subject: SingleSubject<Boolean>) {
        val issuesHash = issuesHashStore.issuesHashForFeedId(feedId)
        if (issuesHash != null) {
            startDiffCatalogUpdate(issuesHash, subject)
        } else {
            startFullCatalogUpdate(subject)
        }
    }

    /**
     * Emits true when the catalog file was rewritten and false when it was already current.
     * Otherwise it signals an error. The returned subject is completed later, on a listener or
     * background thread.
     */
    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()
        update(subject)
        return subject
    }
}
