/*
 * Refreshes the issue library through one of two paths: an editions list provider when the factory
 * yields one, otherwise an anonymous distribution-service download of the issues JSON. syncIssues
 * checks its gates, broadcasts a start on the main thread and picks the path; the branches after
 * that report their outcome with an end-of-sync broadcast carrying whether issues loaded. On the
 * download path, the callback drops the request from currentRequests and moves to the background
 * executor, which saves the body under a lock; the catalog rebuild then runs back on the main
 * thread. The stored etag is set only after a successful catalog rebuild and is cleared on the
 * failures that touch it.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.util.Date
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection

/**
 * Gates, storage location and the editions provider are passed as functions, so they are read at
 * each sync rather than fixed at construction.
 */
class LibrarySync(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val backgroundExecutor: Executor,
    private val issueCatalog: IssueCatalog,
    private val syncBroadcaster: SyncBroadcaster,
    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    private val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption,
    private val errorReporter: ((String, Throwable?) -> Unit)?,
    private val editionsListProviderFactory: () -> EditionsListProvider?,
    private val onIssuesUpdatedCallback: ((etag: String?, success: Boolean) -> Unit)? = null
) {
    companion object {
        /**
         * Preference key holding the epoch milliseconds of the last sync that got a 200 or 304.
         */
        private const val KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp"
    }

    private val mainExecutor = UiThreadExecutor
    /**
     * Downloads started by syncIssues that are still in flight, so cancelUpdates can stop them;
     * the completion callback removes each one.
     */
    private val currentRequests = HashSet<Cancelable>()
    /**
     * Created on first use from the factory; while the factory returns null this stays null and
     * the factory is asked again next time.
     */
    private var editionsListProvider: EditionsListProvider? = null

    private fun syncIssuesRequestCallback(): DistributionServiceHelper.DistributionServiceCallback =
        object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(request: URLDownload, succeeded: Boolean, exception: Exception?) {
                // Removed before any other check, so canceled and finished requests both leave the
                // set.
                currentRequests.remove(request)

                // A canceled request reports failure straight away and never reaches disk or
                // catalog work.
                if (request.isCanceled) {
                    mainExecutor.execute { syncBroadcaster.broadcastEndSync(300, false) }
                    return
                }

                // Response handling, which writes the JSON to disk, is moved off the callback's
                // thread onto the background executor.
                backgroundExecutor.execute {
                    onSyncIssuesRequestCompleted(request, succeeded, exception)
                }
            }
        }

    private fun broadcastOnSyncFinished(issuesLoaded: Boolean) {
        mainExecutor.execute {
            syncBroadcaster.broadcastEndSync(300, issuesLoaded)
        }
    }

    private fun onSyncIssuesRequestCompleted(request: URLDownload, succeeded: Boolean, exception: Exception?) {
        // The lock keeps two completions from interleaving their file and etag writes.
        synchronized(this@LibrarySync) {
            if (succeeded) {
                val responseCode = request.httpStatusCode
                val data = request.downloadedBytes

                // An empty body is acceptable only with 304; for example, an empty 200 clears the
                // etag and reports failure.
                if (data.isEmpty() && responseCode != HttpsURLConnection.HTTP_NOT_MODIFIED) {
                    // no data...
                    if (responseCode != HttpsURLConnection.HTTP_NOT_MODIFIED) {
                        // unexpected
                        errorReporter?.invoke(
                            "sync issues request finished with no data, but status was not 304 - status: $responseCode, we'll clear the etag",
                            null
                        )
                        issuesEtagStore.setEtag(null)
                    }
                    broadcastOnSyncFinished(false)
                    return@synchronized
                }

                try {
                    val etag = issuesEtagStore.getEtag()
                    val preferences = AndroidVersionUtils.legacyPreferences(context)

                    Log.debug("status is: $responseCode")

                    when (responseCode) {
                        HttpsURLConnection.HTTP_OK -> {
                            // A null file means there is nowhere to save the metadata, which is
                            // reported as an error.
                            val jsonFile = DataStorage.issuesJsonFile(context, storageLocationProvider())
                            if (jsonFile != null) {
                                if (Helpers.saveBytesToDisk(jsonFile, data)) {
                                    // The request is passed along so its etag can be stored once
                                    // the rebuild succeeds; the end broadcast for this case comes
                                    // from updateIssuesCatalog.
                                    mainExecutor.execute { updateIssuesCatalog(request) }
                                } else {
                                    broadcastOnSyncFinished(false)
                                }
                            } else {
                                errorReporter?.invoke("unexpected error saving issues metadata file", null)
                                broadcastOnSyncFinished(false)
                            }
                        }

                        HttpsURLConnection.HTTP_NOT_MODIFIED -> {
                            Log.debug("not modified, etag: $etag")
                            // 304 means the data already held is current, so the sync counts as
                            // loaded.
                            broadcastOnSyncFinished(true)
                        }

                        else -> {
                            errorReporter?.invoke("unexpected code from issues: $responseCode", null)
                            broadcastOnSyncFinished(false)
                        }
                    }

                    // The timestamp is written for any 200 or 304, including a 200 whose file save
                    // failed.
                    if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                        // record the fact that we did a successful sync
                        val now = Date()

                        preferences.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, now.time).apply()
                    }
                } catch (e: Exception) {
                    // Status, expected length and received length go into the report next to the
                    // exception.
                    val message = "unexpected error while loading issues, " +
                            "http status: ${request.httpStatusCode}, " +
                            "expected content length: ${request.expectedTotalContentLength}, " +
                            "downloaded content length: ${request.receivedResponseLength}"
                    errorReporter?.invoke(message, e)
                    broadcastOnSyncFinished(false)
                }
            } else {
                Log.warn("sync issues finished with error", exception)
                broadcastOnSyncFinished(false)
            }
        }
    }

    private fun updateIssuesCatalog(request: URLDownload) {
        try {
            // The external callback sees the etag and result before the etag store is changed.
            issueCatalog.updateIssues { success ->
                onIssuesUpdatedCallback?.invoke(request.etag, success)
                if (success) {
                    // everything succeed - we can record etag
                    issuesEtagStore.setEtag(request.etag)
                } else {
                    // some error - we should clear last etag, to be sure we will not skip update next time
                    errorReporter?.invoke("updating issues failed, we'll clear the etag", null)
                    issuesEtagStore.setEtag(null)
                }

                broadcastOnSyncFinished(success)
            }
        } catch (e: Exception) {
            errorReporter?.invoke("unexpected error while parsing issues", e)
            issuesEtagStore.setEtag(null)
            broadcastOnSyncFinished(false)
        }
    }

    /**
     * Only download-path requests are tracked here; work started through the editions list
     * provider is not canceled.
     */
    fun cancelUpdates() {
        currentRequests.forEach(Cancelable::cancel)
        currentRequests.clear()
    }

    /**
     * Has a side effect: it may create the provider. True means syncs go through the provider
     * rather than the HTTP download.
     */
    val updatesIssuesInCatalog: Boolean
        get() {
            if (editionsListProvider == null) {
                editionsListProvider = editionsListProviderFactory()
            }
            return editionsListProvider != null
        }

    fun syncIssues() {
        // Failing either gate returns before the start broadcast, so no end-of-sync is sent
        // either.
        if (!canSyncIssuesProvider()) {
            // we have no app config yet... bail
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }

        if (!isMaggioEnabledProvider()) {
            return
        }

        if (editionsListProvider == null) {
            editionsListProvider = editionsListProviderFactory()
        }

        mainExecutor.execute {
            syncBroadcaster.broadcastStartSync(300)
        }

        editionsListProvider?.let {
            // The rebuild is skipped only when there are no updates and the catalog already holds
            // issues; an empty catalog is rebuilt even with no updates.
            it.update().success { hasUpdates ->
                if (!hasUpdates && issueCatalog.allIssues().isNotEmpty()) {
                    broadcastOnSyncFinished(true)
                    return@success
                }

                mainExecutor.execute {
                    issueCatalog.updateIssues { success ->
                        broadcastOnSyncFinished(success)
                    }
                }
            }.error { throwable ->
                Log.error("Error getting issues $throwable")

                // With an empty catalog a rebuild is still attempted, but the sync is reported as
                // failed whatever that rebuild returns.
                if (issueCatalog.allIssues().isEmpty()) {
                    mainExecutor.execute {
                        issueCatalog.updateIssues { _ ->
                            broadcastOnSyncFinished(false)
                        }
                    }
                } else {
                    broadcastOnSyncFinished(false)
                }
            }

            // Returning here means the HTTP download runs only when no editions list provider
            // exists.
            return
        }

        // The returned request is kept so cancelUpdates can reach it until its callback removes
        // it.
        val request = distributionServiceProvider.newContentService()
            .performGetIssuesAnonymousRequest(syncIssuesRequestCallback())
        currentRequests.add(request)
    }
}
