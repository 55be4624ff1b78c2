package fi.selbenix.booklibraryui.readbookslist

import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable

/**
 * The list of read (completed) items, synced with the read books list server the same way as the
 * reading list ([ReadingListSyncService]): an item in the list is a completed one. [didChange] fires
 * whenever the completed set may have changed.
 */
class ReadBooksListStore(
    client: ReadingListSyncNetworking,
    store: ReadingListSyncServerDiskStore,
    eventStore: ReadingListEventStore,
) {
    private val sync = ReadingListSyncService(client, store, eventStore)

    val didChange: Observable<Unit> get() = sync.didChange

    fun isCompleted(guid: Guid): Boolean = guid in sync.guids

    /** Marks the items read ([isCompleted] true) or unread, at once locally, then syncs. */
    fun setCompleted(guids: Collection<Guid>, isCompleted: Boolean) =
        if (isCompleted) sync.add(guids) else sync.remove(guids)

    fun refresh() = sync.refresh()

    /** Forgets the list and the pending edits (sign-out). */
    fun clear() = sync.clear()
}
