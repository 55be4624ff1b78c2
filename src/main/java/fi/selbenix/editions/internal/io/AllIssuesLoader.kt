/*
 * Reads the stored issues JSON on a background executor, wraps each parsed RemoteIssue in a
 * MaggioIssue, and delivers the list with any parse exception to a callback on the main executor.
 * Before parsing it restores a ".bak" copy over the main file and removes a leftover ".new" copy,
 * so an interrupted earlier write can be recovered.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import android.util.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.IssueResourceSelector
import io.sentry.instrumentation.file.SentryFileInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executor

/**
 * `AllIssuesLoader` is a utility class for parsing the issues JSON file in the background, and
 * invoking a specified callback on the main thread, which receives a list of all the decoded
 * MaggioIssues.
 */
class AllIssuesLoader(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
    private val issuesParsingErrorHandler: () -> Unit
) {
    /**
     * Resolved once at construction from the storage option current at that moment, so a later
     * change of storage location does not move this loader; the value may be null.
     */
    private val issuesJsonFile = DataStorage.issuesJsonFile(context, storageLocationProvider())

    /**
     * The list and parser are built on the calling thread, but parsing fills the list only on the
     * background executor.
     */
    fun loadIssues(result: (List<MaggioIssue>, Exception?) -> Unit) {
        val remoteIssues = ArrayList<RemoteIssue>()
        val resourceSelector = IssueResourceSelector.from(context)
        val parser = IssueParser(remoteIssues, resourceSelector)
        backgroundExecutor.execute {
            var exception: Exception? = null
            // A null file, or a missing file with no backup, yields an empty list with no exception,
            // and the error handler is not called.
            val maggioIssues = issuesJsonFile?.takeIf { it.exists() || File("${it.path}.bak").exists() }?.let { inputFile ->
                val newIssuesFile = File("${inputFile.path}.new")
                val oldIssuesFile = File("${inputFile.path}.bak")
                val start = System.currentTimeMillis()
                try {
                    // A backup replaces the main file before anything is read; the result of
                    // renameTo is not checked.
                    if (oldIssuesFile.exists()) {
                        oldIssuesFile.renameTo(
                            inputFile
                        )
                    }
                    // A stale ".new" file is deleted only when a main file exists; a failed delete
                    // is logged and parsing still goes ahead.
                    if (newIssuesFile.exists() && inputFile.exists() && !newIssuesFile.delete()) {
                        Log.e("AtomicFile", "Failed to delete outdated new file $newIssuesFile")
                    }
                    parser.parse(SentryFileInputStream.Factory.create(FileInputStream(inputFile), inputFile))
                    remoteIssues.map {
                        // Every decoded issue starts with both flags false and no third value.
                        MaggioIssue(it, false, false, null)
                    }
                } catch (ex: Exception) {
                    fi.selbenix.common.Log.debug("Error parsing issues: $ex")
                    // The error handler runs on the background thread, not on the main executor.
                    issuesParsingErrorHandler()
                    exception = ex
                    emptyList<MaggioIssue>()
                }.also {
                    val duration = System.currentTimeMillis() - start
                    fi.selbenix.common.Log.debug { "Parsing duration: ${duration / 1000.0} seconds" }
                }
            } ?: emptyList()
            // The callback always runs on the main executor, even when the list is empty.
            mainExecutor.execute {
                result(maggioIssues, exception)
            }
        }
    }
}
