package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.ReadingListStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.Date
import java.util.UUID

/**
 * The reading list synced with the reading list server: the last server list is kept on disk by
 * [store], local adds and removes are kept as pending edits in [eventStore] and sent by [client] on
 * the next sync. The host, if any, hears of every new list.
 */
class ReadingListSyncService(
    private val client: ReadingListSyncNetworking,
    private val store: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore,
    private val host: ReadingListHost? = null,
) : ReadingListStore {
    private var serverList: ReadingList? = null
    private var list: ReadingList? = null
    private var syncing = false
    private val didChangeSubject = PublishSubject.create<Unit>()
    private val networkUpdateSubject = PublishSubject.create<List<Guid>>()

    override val guids: List<Guid>
        get() = list?.items.orEmpty().sortedByDescending { it.date }.map { it.guid }

    override val didChange: Observable<Unit> get() = didChangeSubject

    /** The guids of the list each time the server has answered a sync. */
    val didPerformNetworkUpdate: Observable<List<Guid>> get() = networkUpdateSubject

    init {
        store.read().subscribeBy { stored ->
            serverList = stored.value
            eventStore.allEdits(null).subscribeBy { edits ->
                update(edits)
                refresh()
            }
        }
    }

    override fun add(guids: Collection<Guid>) = edit(guids, ReadingListEdit.NewState.ADDED)

    override fun remove(guids: Collection<Guid>) = edit(guids, ReadingListEdit.NewState.REMOVED)

    private fun edit(guids: Collection<Guid>, state: ReadingListEdit.NewState) {
        val now = Date()
        val edits = guids.map { IdentifiedReadingListEdit(UUID.randomUUID(), ReadingListEdit(it, state, now)) }
        eventStore.allEdits(edits).subscribeBy { allEdits ->
            update(allEdits)
            refresh()
        }
    }

    /** Sends the pending edits (a plain read when there are none) and takes the server's list. */
    override fun refresh() {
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
                    val newServerList = ReadingList(response.items)
                    serverList = newServerList
                    store.save(newServerList)
                    eventStore.allEdits(null).subscribeBy { update(it) }
                    networkUpdateSubject.onNext(newServerList.bookGuids)
                },
            )
    }

    override fun clear() {
        eventStore.clear()
        serverList = null
        store.save(ReadingList(emptyList()))
        update(emptyList())
    }

    /** The server list with the pending edits (newest per item) applied on top. */
    private fun update(pendingEdits: List<IdentifiedReadingListEdit>) {
        val items = serverList?.items.orEmpty().associateBy { it.guid }.toMutableMap()
        for (edit in pendingEdits.map { it.edit }) {
            when (edit.newState) {
                ReadingListEdit.NewState.ADDED -> items[edit.contentGuid] = ReadingListItem(edit.contentGuid, edit.date)
                ReadingListEdit.NewState.REMOVED -> items.remove(edit.contentGuid)
            }
        }
        val old = list
        val newList = ReadingList(items.values.toList())
        list = newList
        host?.onDidUpdateReadingList(newList, old)
        didChangeSubject.onNext(Unit)
    }
}
