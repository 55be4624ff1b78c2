package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import java.util.Date

/**
 * True when the item has [bookType] (for [BookType.Text]: any text format) and that format is
 * already published. The audio version's own publication date counts for [BookType.Audio] when
 * the item has one; otherwise the item's publication date counts. An item without a date is
 * available.
 */
fun isBookTypeAvailable(bookType: BookType, metadata: Metadata): Boolean {
    val hasType = when (bookType) {
        BookType.Audio -> metadata.hasAudio
        BookType.Text.Epub -> metadata.hasEpub
        BookType.Text.Epub3 -> metadata.hasEpub3
        BookType.Text.Edition -> metadata.hasEdition
        BookType.Text -> metadata.hasEpub || metadata.hasEpub3 || metadata.hasEdition
    }
    if (!hasType) return false

    val publicationDate = if (bookType == BookType.Audio) {
        (metadata as? SharedBookMetadata)?.audioPublicationDate ?: metadata.publicationDate
    } else {
        metadata.publicationDate
    }
    return publicationDate == null || !publicationDate.after(Date())
}
