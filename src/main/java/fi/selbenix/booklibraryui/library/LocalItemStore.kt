/*
 * Keeps each local item as a JSON file named after its guid in one data directory, using Gson both
 * ways. Save and delete run their file work on the background scheduler and return nothing; only
 * the debug log runs on the main scheduler. Load reads every file, keeps the items still
 * referenced by the given ids, deletes the files of the rest and delivers the kept list on the
 * main scheduler.
 */
package fi.selbenix.booklibraryui.library

import com.google.gson.Gson
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Class responsible for preserving local items.
 */
internal class LocalItemStore(
    private val dataDirectory: File,
    private val gson: Gson,
    mainExecutor: Executor,
    backgroundExecutor: Executor
) {
    private val mainScheduler = Schedulers.from(mainExecutor)
    private val backgroundScheduler = Schedulers.from(backgroundExecutor)

    /**
     * The chain is subscribed here, so the file is deleted as soon as this is called. The logged
     * value is what File.delete returned, which is false when the file is absent or can't be
     * removed.
     */
    fun delete(guid: Guid) {
        Single.just(guid)
            .observeOn(backgroundScheduler)
            .map { file(it).delete() }
            .observeOn(mainScheduler)
            .subscribeBy(onSuccess = { success -> Log.debug { "Local item '$guid' deleted with success: $success" } })
    }

    fun load(
        epubIds: Collection<Guid>,
        audiobookIds: Collection<Guid>,
        editionsIds: Collection<UUID>,
        epub3Ids: Collection<Guid>
    ): Single<List<LocalItem>> {
        // Nothing runs until the returned Single is subscribed, and each subscription reads the
        // directory and prunes it again.
        return Single.just(Unit)
            .observeOn(backgroundScheduler)
            .map { loadItems() }
            .map { items ->
                val (displayedItems, deletedItems) = items.partition { item ->
                    epubIds.contains(item.guid) ||
                        audiobookIds.contains(item.guid) ||
                        editionsIds.contains(item.editionsId) ||
                        epub3Ids.contains(item.guid)
                }
                deleteItems(deletedItems)
                displayedItems
            }
            .observeOn(mainScheduler)
    }

    fun save(localItem: LocalItem) {
        Single.just(localItem)
            .observeOn(backgroundScheduler)
            .map { item ->
                val content = gson.toJson(item)
                Helpers.saveStringToDisk(file(item.guid), content)
            }
            .observeOn(mainScheduler)
            .subscribeBy(onSuccess = { success -> Log.debug { "Local item '$localItem' saved with success: $success" } })
    }

    private fun deleteItems(items: List<LocalItem>) {
        items
            .map { item -> file(item.guid) }
            .forEach { file -> file.delete() }
    }

    /**
     * Every method builds the path here, so a guid maps to one file and a later save overwrites
     * the earlier one.
     */
    private fun file(guid: Guid): File =
        File(dataDirectory, "$guid.json")

    private fun loadItems(): List<LocalItem> {
        // listFiles gives null when the directory is missing, which yields an empty list.
        return (dataDirectory
            .listFiles()
            ?.toList() ?: emptyList())
            .mapNotNull { file ->
                Helpers
                    .loadStringFromDisk(file)
                    ?.let { stringJSON ->
                        runCatching {
                            // A file that fails to parse is logged and skipped, and the rest still
                            // load.
                            gson.fromJson(stringJSON, LocalItem::class.java)
                        }.onFailure { throwable ->
                            Log.warn(throwable)
                        }.getOrNull()
                    }
            }
    }
}
