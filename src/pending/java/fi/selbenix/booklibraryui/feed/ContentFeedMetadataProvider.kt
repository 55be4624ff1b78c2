/*
 * Serves metadata from the current content feed and reports guids that drop out between feeds.
 * Each feed from the holder is indexed by guid on the computation scheduler. On the UI scheduler
 * it is then compared with the previous index, stored and announced, and the library is notified
 * of the update. The Single lookup waits for the first index if none exists yet.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.library.Metadata
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

internal class ContentFeedMetadataProvider(private val contentFeedHolder: LibraryContentFeedHolder) :
    MetadataProvider {

    /**
     * Latest guid index; it has no value until the first feed is processed, which is how
     * updateResult recognises the first feed.
     */
    private var items: BehaviorSubject<Map<Guid, Metadata>> = BehaviorSubject.create()
    private var albumTracks: Map<Guid, AlbumTrack> = emptyMap()

    private val unavailableGuidsSubject: PublishSubject<Collection<Guid>> = PublishSubject.create()
    override val unavailableGuids: Observable<Collection<Guid>> = unavailableGuidsSubject

    init {
        // Null feeds are ignored, so the last index stays in place.
        contentFeedHolder.currentFeed.subscribeBy(onNext = { feed -> feed?.let { updateLocalContent(it) } })
    }

    private fun metadataFor(guids: List<Guid>, map: Map<Guid, Metadata>): Map<Guid, Metadata> =
        guids.mapNotNull { map[it] }.associateBy { it.guid }

    private fun updateLocalContent(feed: LibraryContentFeed): Disposable =
        Single.just(Unit)
            .observeOn(Schedulers.computation())
            .map { guidMap(feed) }
            .observeOn(UiScheduler.scheduler)
            .map { updateResult(it) }
            .subscribeBy(onSuccess = { result ->
                items.onNext(result.items)

                if (result.unavailableGuids.isNotEmpty()) {
                    // Only non-empty diffs are sent, and a PublishSubject delivers them only to
                    // subscribers present at that moment.
                    unavailableGuidsSubject.onNext(result.unavailableGuids)
                }

                albumTracks = feed.albumTracks
                BookLibraryHolder.bookLibrary?.let {
                    BookLibraryHolder.notifyListenersOnLibraryUpdated(it)
                }
            })

    private class UpdateResult(val items: Map<Guid, BookMetadata>, val unavailableGuids: Collection<Guid>)

    private fun guidMap(feed: LibraryContentFeed): Map<Guid, BookMetadata> =
        feed.allRemoteBooks.associateBy { it.guid }

    private fun updateResult(map: Map<Guid, BookMetadata>): UpdateResult {
        val unavailableGuids =
            if (items.hasValue()) {
                // Guids in the previous index but not in the new one, e.g. old {a, b} and new {b,
                // c} give {a}; for the first feed the result is empty.
                items.value!!.keys - map.keys
            } else {
                emptyList()
            }
        return UpdateResult(map, unavailableGuids)
    }

    fun albumTrack(guid: Guid): AlbumTrack? =
        albumTracks[guid]

    fun metadata(guid: Guid): Metadata? =
        items.value?.get(guid)

    /**
     * Waits for the first index if none exists, then returns the requested guids found in it;
     * guids it doesn't know are left out.
     */
    override fun metadata(
        guids: List<Guid>,
        sourcePreference: SourcePreference
    ): Single<Map<Guid, Metadata>> =
        items.take(1)
            .map { metadataFor(guids, it) }
            .singleOrError()
}
