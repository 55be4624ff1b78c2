package fi.selbenix.maggio.library.news

/** What came of opening a selected item (e.g. a universal link). */
enum class SelectionItemAction {
    /** Nothing was opened; the caller may handle the item itself. */
    NOT_HANDLED,

    /** The item was handed to another navigation step (e.g. a purchase flow). */
    NAVIGATION_HANDLED,

    /** The item's content was presented. */
    PRESENTED,
}
