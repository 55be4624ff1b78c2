package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid

/**
 * Something the audio player can be restored to or opened with by guid: a book library entry, or
 * a playlist.
 */
interface Item {
    val guid: Guid
    val kind: MediaKind
}
