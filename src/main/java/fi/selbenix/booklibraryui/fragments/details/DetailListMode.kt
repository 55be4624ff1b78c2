package fi.selbenix.booklibraryui.fragments.details

/** How the detail rows are laid out: two items side by side per row, or one item per row. */
enum class DetailListMode {
    SINGLE,
    DOUBLE
}
