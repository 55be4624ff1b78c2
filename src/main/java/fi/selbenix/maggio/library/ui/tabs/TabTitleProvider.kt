package fi.selbenix.maggio.library.ui.tabs

/** The tabs a navigator lists: their count, titles and the group each belongs to. */
interface TabTitleProvider {
    val count: Int

    fun getTitle(position: Int): String?

    /** The identifier of the tab group of the tab at [position]; null when tabs are not grouped. */
    fun getTabGroup(position: Int): String?
}
