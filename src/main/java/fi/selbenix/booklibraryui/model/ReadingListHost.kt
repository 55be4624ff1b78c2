package fi.selbenix.booklibraryui.model

/**
 * Keeps the reading list when it is not synced with a server, and tells what an empty list shows.
 */
interface ReadingListHost {
    /** Texts of the empty reading list view, and of its button. */
    data class EmptyListPlaceholderStrings(
        val title: String,
        val message: String?,
        val buttonTitle: String?,
    )

    /** The texts to show for an empty list, or null for the default ones. */
    fun emptyListPlaceholder(): EmptyListPlaceholderStrings?

    fun onEmptyListPlaceholderButtonClicked()

    fun onDidUpdateReadingList(list: ReadingList, oldReadingList: ReadingList?)

    fun readingList(): ReadingList?
}
