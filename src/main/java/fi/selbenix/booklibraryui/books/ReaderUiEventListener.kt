package fi.selbenix.booklibraryui.books

import android.app.Activity
import fi.selbenix.common.Orientation

/**
 * Told of what the user does in the page-based EPUB reader (analytics and position tracking).
 * [ReaderUiEventListener.onNavigatedToPage] comes with every page turn, after [Book.positionMarker]
 * was moved to the new page.
 */
interface ReaderUiEventListener {
    fun onTocOpened(activity: Activity, book: Book)

    fun onTocClosed(activity: Activity, book: Book)

    fun onNavigatedToPage(activity: Activity, book: Book, fromPageIndex: Int, toPageIndex: Int)

    fun onLayoutChanged(activity: Activity, book: Book, orientation: Orientation, displayOptions: Int, numberOfColumns: Int)

    fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int)

    fun onThemeChanged(activity: Activity, book: Book, theme: String)

    fun onDismissed(activity: Activity, book: Book)

    fun onPresented(activity: Activity, book: Book, theme: String, orientation: Orientation)
}
