package fi.selbenix.booklibraryui.readinglist.sync

import java.util.Date

/** The body of a reading list sync POST: the pending edits and when they were sent. */
data class ReadingListEdits(
    val edits: List<ReadingListEdit>,
    val date: Date,
)
