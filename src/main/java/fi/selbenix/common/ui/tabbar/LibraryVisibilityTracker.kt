package fi.selbenix.common.ui.tabbar

/** Whether the library screen is the one on show. */
object LibraryVisibilityTracker {
    @Volatile
    @JvmStatic
    var isLibraryVisible: Boolean = false
}
