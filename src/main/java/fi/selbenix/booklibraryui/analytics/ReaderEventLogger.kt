package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.common.Guid
import fi.selbenix.common.Orientation

/**
 * Logs what the user does in the EPUB and EPUB3 readers with [bookEventLogger], as
 * [EditionsEventLogger] does for Editions issues: "Did start reading book" when a book is shown,
 * "Did change book page" on each page turn of an EPUB (the page it turned to, from 1), and
 * "Did end reading book" when the reader is closed.
 */
class ReaderEventLogger(private val bookEventLogger: BookEventLogger) : ReaderUiEventListener, Epub3EventListener {
    override fun onPresented(activity: Activity, book: Book, theme: String, orientation: Orientation) =
        bookEventLogger.logEvent("Did start reading book", book.guid, BookType.Text.Epub)

    override fun onNavigatedToPage(activity: Activity, book: Book, fromPageIndex: Int, toPageIndex: Int) =
        bookEventLogger.logEvent("Did change book page", book.guid, BookType.Text.Epub, mapOf("BookCurrentPage" to (toPageIndex + 1).toString()))

    override fun onDismissed(activity: Activity, book: Book) =
        bookEventLogger.logEvent("Did end reading book", book.guid, BookType.Text.Epub)

    override fun onPresented(bookGuid: Guid) =
        bookEventLogger.logEvent("Did start reading book", bookGuid, BookType.Text.Epub3)

    override fun onDismissed(bookGuid: Guid) =
        bookEventLogger.logEvent("Did end reading book", bookGuid, BookType.Text.Epub3)

    // The other reader events are not logged.
    override fun onDidProgress(bookGuid: Guid, progress: Double, canSkipWrite: Boolean) = Unit

    override fun onTocOpened(activity: Activity, book: Book) = Unit

    override fun onTocClosed(activity: Activity, book: Book) = Unit

    override fun onLayoutChanged(activity: Activity, book: Book, orientation: Orientation, displayOptions: Int, numberOfColumns: Int) = Unit

    override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) = Unit

    override fun onThemeChanged(activity: Activity, book: Book, theme: String) = Unit
}
