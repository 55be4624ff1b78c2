package fi.selbenix.booklibraryui.readinglist.sync

/** The pending edits as stored in the edits file. */
data class IdentifiedReadingListEdits(
    val edits: List<IdentifiedReadingListEdit>,
)
