package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import java.util.concurrent.Executor

/** Holds the app's one [LibrarySync]; configure() runs at app start, before any sync. */
object LibrarySyncHolder {
    @Volatile
    private var librarySync: LibrarySync? = null

    /**
     * [latestIssuesReporter] hears, after each issues.json download, its ETag and whether the
     * catalogue was updated from it; [provider] gives the multi-organisation catalogue, when the
     * app config has one.
     */
    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        errorReporter: ((String, Throwable?) -> Unit)?,
        latestIssuesReporter: ((String, Boolean) -> Unit)?,
        backgroundExecutor: Executor,
        provider: () -> EditionsListProvider?
    ) {
        librarySync = LibrarySync(
            context,
            DistributionServiceProvider,
            backgroundExecutor,
            issueCatalog,
            syncBroadcaster,
            isMaggioEnabledProvider,
            canSyncIssuesProvider,
            issuesEtagStore,
            storageLocationProvider,
            errorReporter,
            provider,
            latestIssuesReporter?.let { report -> { etag, success -> report(etag.orEmpty(), success) } }
        )
    }

    fun librarySync(): LibrarySync = checkNotNull(librarySync) { "LibrarySyncHolder is not configured" }
}
