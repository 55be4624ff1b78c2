package fi.selbenix.editions.internal.provider

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Single
import java.util.Locale
import java.util.concurrent.Executor

/**
 * The catalogue of several organisations: one feed per organisation, its URL the app config's list
 * template (a printf string, %s the organisation) for that organisation; the feeds are merged into
 * issues.json.
 */
class EditionsListProvider(
    context: Context,
    issuesListTemplate: String,
    orgsList: List<String>,
    networking: IUrlDownloadQueue,
    issuesEtagStore: IssuesEtagStore,
    issuesHashStore: IssuesHashStore,
    executor: Executor,
    storageLocationProvider: () -> StorageOption
) : EditionsProvider {
    private val multiListProvider = MultiListProvider(
        orgsList.map { String.format(Locale.ENGLISH, issuesListTemplate, it) },
        networking,
        issuesEtagStore,
        issuesHashStore,
        executor,
        { DataStorage.issuesJsonFile(context, storageLocationProvider()) },
        { feedId -> DataStorage.issuesOrgJsonFile(context, storageLocationProvider(), feedId) }
    )

    override fun update(): Single<Boolean> = multiListProvider.update()
}
