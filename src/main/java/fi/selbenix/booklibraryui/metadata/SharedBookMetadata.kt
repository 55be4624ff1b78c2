package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.common.Guid
import java.util.Date

/** What a book (one format, or an audiobook combined with its text) tells beyond [Metadata]. */
interface SharedBookMetadata : Metadata {
    /** The formats the book can be opened in. */
    val bookTypes: Collection<BookType>
    val audioItems: List<AudioItem>?
    /** When the audio version is (or was) published. */
    val audioPublicationDate: Date?
    val publisherName: String?
    val extraMetadata: ExtraMetadata?
    /** The related content given for the book, of each of its formats. */
    val allRelated: List<Related>

    fun audioItem(guid: Guid): AudioItem? = audioItems?.find { it.guid == guid }
}
