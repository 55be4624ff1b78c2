/*
 * Builds an in-memory content feed from a JSON file. The companion parses the file with a shared
 * Gson-based parser, sorts books in the requested order, turns missing albums and playlists into
 * empty lists and indexes album audio items by guid. The constructor is private, so parse is the
 * only way to get an instance.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.Gson
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataAlphabeticalComparator
import fi.selbenix.booklibraryui.metadata.BookMetadataPublicationDateComparator
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File

class LibraryContentFeed private constructor(
    internal val books: List<BookMetadata>,
    internal val bookLists: List<BookList>,
    internal val albums: List<BookMetadata>,
    internal val playlists: List<BookMetadata>,
    internal val albumTracks: Map<Guid, AlbumTrack>
) {
    companion object {
        private val gson: Gson = GsonProvider.defaultGson
        private val parser = LibraryContentFeedParser(gson)

        /**
         * Maps each album audio item's guid to a track linked to its album's guid. Items without a
         * guid are dropped, and when two items share a guid the later one wins.
         */
        private fun tracksFromAlbums(list: List<BookMetadata>): Map<Guid, AlbumTrack> =
            list.flatMap {
                (it.audioItems ?: emptyList()).mapNotNull { item ->
                    val guid = item.guid
                    if (guid != null) {
                        guid to AlbumTrack(item, it.guid)
                    } else {
                        null
                    }
                }
            }.associateBy({ it.first }, { it.second })

        /**
         * Returns null instead of throwing when parsing or building fails, after logging the
         * error. Only books are sorted; book lists, albums and playlists keep their file order.
         */
        internal fun parse(contentFeedFile: File, sorting: LibraryContentFeedSorting): LibraryContentFeed? {
            return try {
                val feed = parser.parse(contentFeedFile)

                val comparator = when (sorting) {
                    LibraryContentFeedSorting.ALPHABETICAL -> BookMetadataAlphabeticalComparator
                    LibraryContentFeedSorting.PUBLICATION_DATE -> BookMetadataPublicationDateComparator
                }

                val albums = feed.data.albums ?: emptyList()

                return LibraryContentFeed(
                    books = feed.data.books.sortedWith(comparator),
                    bookLists = feed.data.bookLists,
                    albums = albums,
                    playlists = feed.data.playlists ?: emptyList(),
                    albumTracks = tracksFromAlbums(albums)
                )
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }
    }

    /**
     * Built once on first access, in books, albums, playlists order, with duplicates kept.
     */
    val allRemoteBooks: List<BookMetadata> by lazy { books + albums + playlists }
}
