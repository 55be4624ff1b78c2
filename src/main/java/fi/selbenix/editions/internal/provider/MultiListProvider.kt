/*
 * Keeps several issue feeds current and merges them into one issues file. `update` runs a
 * `SingleListProvider` per URL, zips their results and builds a combined etag from the stored
 * per-feed etags. If a feed changed, or the combined etag differs from the stored one or is empty,
 * `consolidateEditionsFeed` runs on the background executor. It appends each organization's file
 * through a `FeedConsolidator` into a temp file, which is then renamed over the issues file. The
 * stored combined etag is set on success and cleared on failure.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

internal class MultiListProvider(
    private val urlList: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesJsonFileFactory: () -> File?,
    private val issuesOrgJsonFileFactory: (String) -> File?,
) : EditionsProvider {

    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()
        val performUpdate =
            urlList.map { SingleListProvider(it, downloadQueue, issuesEtagStore, issuesHashStore, backgroundExecutor, issuesOrgJsonFileFactory) }
                .map { it.update() }
                .let { sources ->
                    Single.zip(sources) {
                        // True if any feed reported a change; results that are not Boolean are
                        // ignored.
                        val res = it.mapNotNull { result -> result as? Boolean }.contains(true)
                        // Feeds with no stored etag are left out, so etags "a" and "b" join to
                        // "a_b".
                        val etag = urlList.map { url ->
                            issuesEtagStore.etagForFeedId(urlToId(url))
                        }.filterNotNull().joinToString("_")

                        // Consolidate unless no feed changed and the stored combined etag is present and unchanged
                        var doUpdate = true
                        if (!res && issuesEtagStore.etag == etag) {
                            // If no feed has an etag, the joined value is "" and can equal the
                            // stored one, so an empty stored value still forces a merge.
                            doUpdate = issuesEtagStore.etag.isNullOrEmpty()
                        }
                        if (doUpdate) {
                            consolidateEditionsFeed().success {
                                issuesEtagStore.etag = etag
                                subject.onSuccess(true)
                            }.error {
                                // Clearing the stored etag makes the next update consolidate even
                                // if no feed changed.
                                issuesEtagStore.etag = null
                                subject.onError(it)
                            }
                        } else {
                            subject.onSuccess(false)
                            Unit
                        }
                    }
                }

        // A failure in any per-feed update fails the zip, so the subject errors without
        // consolidating.
        performUpdate.error {
            subject.onError(it)
        }

        return subject
    }

    private fun consolidateEditionsFeed(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        backgroundExecutor.execute {
            var tempFile: File? = null
            var consolidator: FeedConsolidator? = null
            try {
                val issuesFile = issuesJsonFileFactory.invoke()
                if (issuesFile == null) {
                    subject.onError(Exception("could not get issues.json file"))
                    return@execute
                }
                // The temp file is created beside `issuesFile` so `renameTo` stays within one
                // directory.
                tempFile = File.createTempFile("temp-issues", null, issuesFile.parentFile)
                consolidator = FeedConsolidator(SentryFileOutputStream.Factory.create(FileOutputStream(tempFile), tempFile))
                consolidator.open()

                val organizationIds = urlList.map { urlToId(it) }
                organizationIds.forEach {
                    // Organizations with no file are skipped rather than failing the merge.
                    val file = issuesOrgJsonFileFactory.invoke(it) ?: return@forEach
                    consolidator.append(file)
                }

                consolidator.close()
                if (tempFile.renameTo(issuesFile)) {
                    subject.onSuccess(Unit)
                } else {
                    subject.onError(Exception("Unable to save merged issues to json file"))
                }
            } catch (e: Exception) {
                // A failure while closing is swallowed so the original exception is reported, and
                // the partial temp file is deleted.
                runCatching { consolidator?.close() }
                tempFile?.delete()
                subject.onError(e)
            }
        }
        return subject
    }
}
