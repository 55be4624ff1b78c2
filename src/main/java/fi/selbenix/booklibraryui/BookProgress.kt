package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.epub3.getTotalProgressionPercent

/**
 * How far the user is in a book, from its saved positions. [progress] (0–1) is the furthest of the
 * EPUB marker's and the EPUB3 locator's share of the whole book; an audiobook position only tells
 * that the book was started (its offset is not a share of the book). A book completed elsewhere
 * (e.g. marked as read) is at 1.
 */
class BookProgress(
    epubPosition: PositionMarker?,
    audiobookPosition: Position?,
    epub3Position: Epub3Locator?,
    isCompletedExternally: Boolean,
) {
    /** Whether any position was saved for the book. */
    val hasPosition: Boolean = epubPosition != null || audiobookPosition != null || epub3Position != null

    val progress: Double =
        if (isCompletedExternally) {
            1.0
        } else {
            maxOf(
                epubPosition?.bookProgress ?: 0.0,
                epub3Position?.let { it.value.getTotalProgressionPercent() / 100.0 } ?: 0.0,
            ).coerceIn(0.0, 1.0)
        }

    companion object {
        /** The progress of a book (of each of its formats) from its saved positions. */
        fun combinedProgress(
            epubMarker: PositionMarker?,
            audiobookPosition: Position?,
            epub3Locator: Epub3Locator?,
            isAnyEbookComplete: Boolean,
        ): BookProgress = BookProgress(epubMarker, audiobookPosition, epub3Locator, isAnyEbookComplete)

        /** Started and not finished: some position is saved, the book is not completed nor at its end. */
        fun isCurrentlyReading(progress: BookProgress, hasCompletedBook: Boolean): Boolean =
            !hasCompletedBook && progress.hasPosition && progress.progress < 1.0
    }
}
