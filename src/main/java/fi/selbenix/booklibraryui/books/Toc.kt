package fi.selbenix.booklibraryui.books

/** A book's table of contents as the reader lays it out: its [entries] in reading order. */
class Toc(val entries: List<TocEntry>) {
    /** The entry of the chapter [identifier] (its [TocEntry.targetIdentifier]), null when the book has none. */
    fun tocEntryWithTargetIdentifier(identifier: String): TocEntry? =
        entries.firstOrNull { it.targetIdentifier == identifier }

    /** The entry after [entry], null for the last one (or one not in this table). */
    fun nextTocEntry(entry: TocEntry): TocEntry? {
        val index = entries.indexOf(entry)
        return if (index < 0) null else entries.getOrNull(index + 1)
    }
}

/**
 * One entry of a [Toc]: its [title], the chapter it leads to ([targetIdentifier]: the id of the
 * chapter's document in the book's package) and where that chapter starts ([positionMarker]).
 */
data class TocEntry(
    val title: String,
    val targetIdentifier: String,
    val positionMarker: PositionMarker,
)
