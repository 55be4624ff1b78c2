package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import java.util.Date

/**
 * The date the item comes out, while none of its formats (text, audio) is published yet: the
 * earliest of their future publication dates. Null once anything of it is available.
 */
fun Metadata.upcomingPublicationDate(): Date? {
    val now = Date()
    val formats = listOfNotNull(BookType.Text.takeIf { hasText }, BookType.Audio.takeIf { hasAudio })
    if (formats.isEmpty()) {
        return publicationDate?.takeIf { it.after(now) }
    }
    if (formats.any { isBookTypeAvailable(it, this) }) return null
    return formats.mapNotNull { format ->
        if (format == BookType.Audio) (this as? SharedBookMetadata)?.audioPublicationDate ?: publicationDate else publicationDate
    }.filter { it.after(now) }.minOrNull()
}
