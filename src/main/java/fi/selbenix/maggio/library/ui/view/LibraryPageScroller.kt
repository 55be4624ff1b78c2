package fi.selbenix.maggio.library.ui.view

/** Scrolls the library page the user sees back to its top (a tap on the top bar's logo). */
fun interface LibraryPageScroller {
    fun scrollCurrentPageToTop()
}
