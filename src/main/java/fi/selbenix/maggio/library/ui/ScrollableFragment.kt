package fi.selbenix.maggio.library.ui

/** A page that scrolls back to its top when asked (a tap on the top bar or the selected tab). */
interface ScrollableFragment {
    fun resetScroll()
}
