/*
 * Keeps no list of its own: each edit reads the host's current list, builds a new ReadingList, and
 * passes both new and old to the host before didChange fires. Because nothing is cached, guids
 * reads and sorts the host's list again on every access, and a null host list counts as empty.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.Date

/** A reading list kept only on this device by the host ([ReadingListHost]), without a server. */
class ReadingListHostStore(private val host: ReadingListHost) : ReadingListStore {
    private val didChangeSubject = PublishSubject.create<Unit>()

    override val guids: List<Guid>
        get() = host.readingList()?.items.orEmpty().sortedByDescending { it.date }.map { it.guid }

    override val didChange: Observable<Unit> get() = didChangeSubject

    override fun add(guids: Collection<Guid>) {
        val now = Date()
        val old = host.readingList()
        val items = old?.items.orEmpty()
        // Only guids not already on the list are added, with the same timestamp; e.g. with A on
        // the list, adding [A, B] keeps A's old date and appends B dated now.
        val newItems = items + guids.filter { guid -> items.none { it.guid == guid } }.map { ReadingListItem(it, now) }
        update(ReadingList(newItems), old)
    }

    override fun remove(guids: Collection<Guid>) {
        val old = host.readingList()
        update(ReadingList(old?.items.orEmpty().filter { it.guid !in guids }), old)
    }

    override fun refresh() {
        // Nothing is read here; a refresh only tells listeners to read guids again.
        didChangeSubject.onNext(Unit)
    }

    override fun clear() {
        update(ReadingList(emptyList()), host.readingList())
    }

    private fun update(list: ReadingList, old: ReadingList?) {
        host.onDidUpdateReadingList(list, old)
        didChangeSubject.onNext(Unit)
    }
}
