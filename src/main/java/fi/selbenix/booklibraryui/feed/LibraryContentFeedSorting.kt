package fi.selbenix.booklibraryui.feed

/**
 * The order of the books of the library content feed.
 */
enum class LibraryContentFeedSorting {
    /** By title, A to Z. */
    ALPHABETICAL,

    /** Newest publication first; books without a date last. */
    PUBLICATION_DATE,
}
