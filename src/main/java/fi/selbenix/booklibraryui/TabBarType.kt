package fi.selbenix.booklibraryui

/**
 * Where the library's tab bar is shown: above the content or at the bottom of the screen.
 */
enum class TabBarType {
    TOP,
    BOTTOM,
}
