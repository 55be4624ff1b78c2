package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable

/**
 * Where the user's reading list ("my books") is kept: synced with the reading list server
 * ([fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService]) or only on this device
 * ([ReadingListHostStore]).
 */
interface ReadingListStore {
    /** The items on the list, most recently added first. */
    val guids: List<Guid>

    /** Fires whenever the list may have changed. */
    val didChange: Observable<Unit>

    fun add(guids: Collection<Guid>)

    fun remove(guids: Collection<Guid>)

    /** Reads the list again from where it is kept. */
    fun refresh()

    /** Empties the list (sign-out). */
    fun clear()
}
