package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/**
 * What every listed item (book, album, playlist, podcast episode or series) tells about itself.
 */
interface Metadata {
    val guid: Guid
    val title: String
    val description: String?
    val authorOrArtist: String?
    val kind: MediaKind
    val coverUrl: URL?
    val coverWidth: Int
    val coverHeight: Int
    val publicationDate: Date?
    /** Length of the audio in seconds, when known. */
    val audioDuration: Int?
    val hasAudio: Boolean
    val hasEpub: Boolean
    val hasAudiobook: Boolean
    val hasEpub3: Boolean
    val hasEdition: Boolean
    /** Has something to read: an EPUB, an EPUB3 or an Editions issue. */
    val hasText: Boolean
        get() = hasEpub || hasEpub3 || hasEdition
    /** The text format the item opens in, by [textPriority]; null when it has no text. */
    val textType: BookType.Text?
        get() = textPriority.firstOrNull {
            when (it) {
                BookType.Text.Epub3 -> hasEpub3
                BookType.Text.Epub -> hasEpub
                BookType.Text.Edition -> hasEdition
                else -> false
            }
        }
    /** Has a format that can be downloaded to the device: its audio or a text format. */
    val hasAnyDownloads: Boolean
        get() = hasAudio || hasText
    val isMusic: Boolean
    val isPodcast: Boolean
    /** Free to open without an entitlement. */
    val isFreelyAvailable: Boolean

    companion object {
        /** Text formats in order of preference: EPUB3, then EPUB, then an Editions issue. */
        val textPriority: List<BookType.Text> = listOf(BookType.Text.Epub3, BookType.Text.Epub, BookType.Text.Edition)
    }
}
