package fi.selbenix.maggio.library.news

/**
 * One row of an issue's table of contents: its title, its depth in the outline (0: top level)
 * and the page it starts on (null: none shown).
 */
data class TocViewEntry(
    val title: String,
    val indentationLevel: Int,
    val pageNumber: Int?,
)
