/*
 * Builds filtered views of the user's library for a list of filters. Metadata for the reading-list
 * guids and any stored playlists is loaded once and ordered by most recent access. Each requested
 * filter then runs against that same merged list, and the results are zipped back into
 * filter–result pairs. Most filters are plain predicates wrapped in Single.just. DOWNLOADED can
 * refetch metadata from the content provider, and CURRENTLY_READING finishes only when
 * BookPositions invokes its callback.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.BookProgress
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.controllers.Filter.ALL
import fi.selbenix.booklibraryui.controllers.Filter.AUDIOBOOKS
import fi.selbenix.booklibraryui.controllers.Filter.COMPLETED
import fi.selbenix.booklibraryui.controllers.Filter.CURRENTLY_READING
import fi.selbenix.booklibraryui.controllers.Filter.DOWNLOADED
import fi.selbenix.booklibraryui.controllers.Filter.EBOOKS
import fi.selbenix.booklibraryui.controllers.Filter.MUSIC
import fi.selbenix.booklibraryui.controllers.Filter.PLAYLISTS
import fi.selbenix.booklibraryui.controllers.Filter.PODCASTS
import fi.selbenix.booklibraryui.controllers.Filter.UPCOMING
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.allGuids
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.library.isAnythingFullyDownloaded
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.upcomingPublicationDate
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Single

/**
 * A null readBooksListStore makes CURRENTLY_READING always empty. shouldGiveAllDownloadedBooks
 * switches DOWNLOADED from filtering the reading list to listing every downloaded epub and
 * audiobook.
 */
class LibraryFilterController(
    private val readingListController: ReadingListController,
    val lastAccessedStore: LastAccessedStore,
    private val readBooksListStore: ReadBooksListStore?,
    private val shouldGiveAllDownloadedBooks: Boolean,
    private val appContentProvider: AppContentProvider,
    private val bookPositions: BookPositions
) {

    /**
     * Applies the provided [filters] over the whole library and returns each filter paired with its result, in order.
     * @param filters A list of filters to be applied to the library.
     * @param bookLibrary Helps with the downloaded files.
     * @param playlistStore Helps with the downloaded playlists.
     */
    internal fun apply(
        filters: List<Filter>,
        bookLibrary: BookLibrary,
        playlistStore: PlaylistStore?,
    ): Single<List<Pair<Filter, List<Metadata>>>> {

        // Metadata of the reading list and the playlists, sorted by last access date.
        val metadata = Single.just(readingListController.guids ?: emptyList())
            .flatMap { appContentProvider.itemMetadata(it) }
            .map {
                // Playlists are appended after the provider's metadata; with no playlistStore,
                // only reading-list items remain.
                it + (playlistStore?.allPlaylists() ?: emptyList())
            }
            // First fall back with alphabetical order and then date order.
            .map {
                // Kotlin's sorts are stable, so items with equal dates keep the alphabetical order
                // from the first sort. Null keys sort as smallest, so descending order puts items
                // with no access date (and no playlist changedAt) last, still alphabetical.
                it.sortedBy { it.title }.sortedByDescending {
                    lastAccessedStore.lastAccessDate(it.guid) ?: (it as? PlaylistResponse)?.changedAt
                }
            }

        return metadata.flatMap { fullLibraryEntries ->
            val entries =
                fullLibraryEntries.mapNotNull {
                    // Only books and podcast episodes get library entries, so libraryMap never
                    // holds playlists or albums.
                    if (it is BookMetadata || it is PodcastEpisode) bookLibrary.getOrCreateLibraryEntry(it) else null
                }
            // associateBy keeps the last entry when two share a guid.
            val libraryMap = entries.associateBy { it.guid }

            // Every filter below works on this merged list rather than on fullLibraryEntries.
            val entryList = mergeMetadataToList(fullLibraryEntries)
            // The combiner receives results in the same order as the filter Singles, which is why
            // the index maps each result back to filters[index].
            Single.zip(filters.map { filter ->
                applyFilter(filter, entryList, libraryMap, bookLibrary, playlistStore)
            }) { result ->
                result.mapIndexed { index, any ->
                    Pair(filters[index], any.unsafeCast<List<Metadata>>())
                }
            }
        }
    }

    private fun applyFilter(
        filter: Filter,
        entryList: List<Metadata>,
        libraryMap: Map<Guid, BookLibraryEntry>,
        library: BookLibrary,
        playlistStore: PlaylistStore?
    ): Single<List<Metadata>> {
        // The when has no else branch, so adding a Filter value won't compile until a branch is
        // added here.
        return when (filter) {
            ALL -> Single.just(entryList)
            // Both conditions must hold: the item must report an audiobook and the audio type must
            // pass the availability check.
            AUDIOBOOKS -> Single.just(entryList.filter { it.hasAudiobook && isBookTypeAvailable(BookType.Audio, it) })
            EBOOKS -> Single.just(entryList.filter { isBookTypeAvailable(BookType.Text, it) })
            CURRENTLY_READING -> currentlyReadingBooks(entryList)
            // An item counts as completed when any of its guids is marked completed.
            COMPLETED -> Single.just(entryList.filter { isAnyCompleted(readBooksListStore, it.guids()) })
            DOWNLOADED -> {
                // Here the result ignores entryList entirely, so it is neither limited to the
                // reading list nor sorted by access.
                return if (shouldGiveAllDownloadedBooks) {
                    // Evaluated as (epubs + audiobooks) − playlist guids. For example, epubs
                    // {A,B}, audiobooks {B,P} and playlist P give {A,B}; the set drops the
                    // duplicate B.
                    val downloadedGuids =
                        library.downloadedEpubs.toSet() + library.downloadedAudiobooks.toSet() - (playlistStore?.allPlaylists()?.map { it.guid }
                            ?: emptyList())
                    Single.just(downloadedGuids.toList()).flatMap {
                        appContentProvider.itemMetadata(it).map { list ->
                            mergeMetadataToList(list)
                        }
                    }
                } else {
                    Single.just(
                        entryList.filter { item ->
                            when (item) {
                                is SharedBookMetadata, is PodcastEpisode -> {
                                    // Download state comes from libraryMap, which was built only
                                    // from books and episodes.
                                    isAnythingFullyDownloaded(item, libraryMap)
                                }

                                is PlaylistResponse -> {
                                    // A null store or a missing state compares unequal to
                                    // DOWNLOADED, so the playlist is left out.
                                    playlistStore?.downloadState(item.guid)?.diskState == Audiobook.DiskState.DOWNLOADED
                                }

                                else -> false
                            }
                        }
                    )
                }
            }
            MUSIC -> Single.just(entryList.filter { it.kind == MediaKind.ALBUM })
            PLAYLISTS -> Single.just(entryList.filter { it.kind == MediaKind.PLAYLIST })
            PODCASTS -> Single.just(entryList.filter { it.isPodcast })
            UPCOMING -> Single.just(entryList.filter { it.upcomingPublicationDate() != null })
        }
    }

    private fun currentlyReadingBooks(entryList: List<Metadata>): Single<List<Metadata>> {
        // Without the read-books store, no item qualifies, even if positions exist.
        if (readBooksListStore == null) {
            return Single.just(emptyList())
        }

        // Wraps the callback API in a Single. It emits once, when BookPositions calls back, and
        // never emits if that callback never arrives.
        return Single.create { subscriber ->
            bookPositions.positions(entryList.allGuids()) { epubPositions, audiobookPositions, epub3Locators ->
                val currentlyReadEntries = ArrayList<Metadata>()

                entryList.forEach { bookMetadata ->
                    val epubPosition = epubPositions[bookMetadata.textGuid] as PositionMarker?
                    val audiobookPosition = audiobookPositions[bookMetadata.audioGuid] as Position?
                    val epub3Locator = epub3Locators[bookMetadata.textGuid] as Epub3Locator?
                    val isAnyEbookComplete = isAnyCompleted(readBooksListStore, bookMetadata.guids())

                    // Progress from every format is combined into one value; the completion flag
                    // feeds both the combined progress and the final decision.
                    val currentlyReading = BookProgress.isCurrentlyReading(
                        BookProgress.combinedProgress(
                            epubMarker = epubPosition,
                            audiobookPosition = audiobookPosition,
                            epub3Locator = epub3Locator,
                            isAnyEbookComplete = isAnyEbookComplete
                        ),
                        hasCompletedBook = isAnyEbookComplete
                    )

                    if (currentlyReading) {
                        currentlyReadEntries.add(bookMetadata)
                    }
                }
                // Matches keep entryList's order, so the most recently accessed items come first.
                subscriber.onSuccessIfNotDisposed(currentlyReadEntries)
            }
        }
    }
}
