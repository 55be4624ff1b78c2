package fi.selbenix.booklibraryui.readinglist.sync

/** The server's reading list after the sync: `{"items": [{"contentGuid", "date"}, ...]}`. */
data class ReadingListResponse(
    val items: List<ReadingListItem> = emptyList(),
)
