package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.Disposable

/**
 * The user's reading list ("my books") as the library sees it. The store behind it (synced with
 * the reading list server, or kept by the host) is set once the appconfig is known; until then the
 * list is unknown ([guids] is null) and edits are dropped. Every change of the list is passed on
 * to the [bookLibrary]'s listeners.
 */
class ReadingListController(private val bookLibrary: BookLibrary) {
    private var store: ReadingListStore? = null
    private var storeSubscription: Disposable? = null

    val hasReadingListStore: Boolean
        get() = store != null

    /** The guids on the list, most recently added first; null while no store is set. */
    val guids: List<Guid>?
        get() = store?.guids

    fun setReadingListStore(store: ReadingListStore) {
        storeSubscription?.dispose()
        this.store = store
        storeSubscription = store.didChange.subscribeBy { bookLibrary.notifyListenersOnLibraryUpdated() }
        bookLibrary.notifyListenersOnLibraryUpdated()
    }

    fun contains(guid: Guid): Boolean = store?.guids?.contains(guid) == true

    fun add(guids: Collection<Guid>) {
        store?.add(guids)
    }

    fun remove(guids: Collection<Guid>) {
        store?.remove(guids)
    }

    /** Syncs the list with where it is kept (the server, or the host). */
    fun refreshRemoteReadingList() {
        store?.refresh()
    }

    /** Shows the list again without syncing it, e.g. after new content has arrived. */
    fun refreshLocalReadingList() {
        bookLibrary.notifyListenersOnLibraryUpdated()
    }

    /** Empties the list (sign-out). */
    fun clear() {
        store?.clear()
    }
}
