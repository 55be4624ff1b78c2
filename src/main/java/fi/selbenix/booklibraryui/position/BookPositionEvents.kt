package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.common.Guid

/** The listening position of the audio item [guid], as the position bridge publishes it. */
data class BookAudioPosition(val guid: Guid, val position: fi.selbenix.booklibraryui.audiobooks.Position)

/** The reading position of the EPUB [guid] in the page-based reader. */
data class BookEpubPosition(val guid: Guid, val position: PositionMarker)

/** The reading position of the EPUB3 book [guid]. */
data class BookEpub3Position(val guid: Guid, val locator: Epub3Locator)
