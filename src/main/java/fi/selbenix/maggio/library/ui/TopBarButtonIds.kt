package fi.selbenix.maggio.library.ui

/** The top bar's tool button ids (as the config and the callbacks name them). */
object TopBarButtonIds {
    const val SEARCH = "Search"
    const val NOTIFICATIONS = "Notifications"
    const val SETTINGS = "Settings"
    const val SHARE = "Share"
    const val BOOKMARK = "Bookmark"
    const val DOWNLOADS = "Downloads"

    /** Buttons with an on/off state (their icon follows the state). */
    fun isToggleButton(buttonId: String): Boolean = buttonId == BOOKMARK
}
