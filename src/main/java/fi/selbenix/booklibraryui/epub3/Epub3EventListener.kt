package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.Guid

/**
 * Told of the EPUB3 reader's events for the book of [bookGuid]: opened, closed, and each time the
 * reading position moved ([progress] 0–1 through the book; [canSkipWrite] when the move need not
 * be stored at once, e.g. while the user is still scrolling).
 */
interface Epub3EventListener {
    fun onDidProgress(bookGuid: Guid, progress: Double, canSkipWrite: Boolean)

    fun onPresented(bookGuid: Guid)

    fun onDismissed(bookGuid: Guid)
}
