package fi.selbenix.maggio.library.ui.view

/** Told when the user taps the top bar title (or logo): the current page scrolls to its top. */
fun interface TapToScrollToTopListener {
    fun onTapToScrollToTop()
}
