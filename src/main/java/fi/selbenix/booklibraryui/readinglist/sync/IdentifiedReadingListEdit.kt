package fi.selbenix.booklibraryui.readinglist.sync

import java.util.UUID

/** A pending edit with a local id, so that exactly the sent edits can be dropped once synced. */
data class IdentifiedReadingListEdit(
    val id: UUID,
    val edit: ReadingListEdit,
)
