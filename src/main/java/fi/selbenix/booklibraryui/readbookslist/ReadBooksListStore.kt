package fi.selbenix.booklibraryui.readbookslist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.readinglist.sync.IdentifiedReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.Date
import java.util.UUID

/**
 * The list of read (completed) items, synced with the read books list server. The last server list
 * is kept on disk by [store]; marks made since are kept as pending edits in [eventStore] and apply on
 * top of it until a sync has sent them. [didChange] fires whenever the completed set may have changed.
 */
class ReadBooksListStore(
    private val client: ReadingListSyncNetworking,
    private val store: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore,
) {
    private var serverList: ReadingList? = null
    private var completed: Set<Guid> = emptySet()
    private var syncing = false
    private val didChangeSubject = PublishSubject.create<Unit>()

    val didChange: Observable<Unit> get() = didChangeSubject

    init {
        store.read().subscribeBy { stored ->
            serverList = stored.value
            eventStore.allEdits(null).subscribeBy { edits ->
                update(edits)
                refresh()
            }
        }
    }

    fun isCompleted(guid: Guid): Boolean = guid in completed

    /** Marks the items read ([isCompleted] true) or unread, at once locally, then syncs. */
    fun setCompleted(guids: Collection<Guid>, isCompleted: Boolean) {
        val state = if (isCompleted) ReadingListEdit.NewState.ADDED else ReadingListEdit.NewState.REMOVED
        val now = Date()
        val edits = guids.map { IdentifiedReadingListEdit(UUID.randomUUID(), ReadingListEdit(it, state, now)) }
        eventStore.allEdits(edits).subscribeBy { allEdits ->
            update(allEdits)
            refresh()
        }
    }

    /** Sends the pending edits (a plain read when there are none) and takes the server's list. */
    fun refresh() {
        if (syncing) return
        syncing = true
        eventStore.allEdits(null)
            .flatMap { edits -> client.update(edits).map { response -> edits to response } }
            .subscribeBy(
                onError = {
                    syncing = false
                    Log.warn(it)
                },
                onSuccess = { (sentEdits, response) ->
                    syncing = false
                    eventStore.removeEdits(sentEdits)
                    val list = ReadingList(response.items)
                    serverList = list
                    store.save(list)
                    eventStore.allEdits(null).subscribeBy { update(it) }
                },
            )
    }

    /** Forgets the list and the pending edits (sign-out). */
    fun clear() {
        eventStore.clear()
        serverList = null
        update(emptyList())
    }

    /** The server list with the pending edits (newest per item) applied on top. */
    private fun update(pendingEdits: List<IdentifiedReadingListEdit>) {
        val result = serverList?.bookGuids.orEmpty().toMutableSet()
        for (edit in pendingEdits.map { it.edit }) {
            when (edit.newState) {
                ReadingListEdit.NewState.ADDED -> result.add(edit.contentGuid)
                ReadingListEdit.NewState.REMOVED -> result.remove(edit.contentGuid)
            }
        }
        completed = result
        didChangeSubject.onNext(Unit)
    }
}
