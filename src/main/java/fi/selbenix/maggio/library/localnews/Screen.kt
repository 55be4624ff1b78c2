package fi.selbenix.maggio.library.localnews

/**
 * The screen the local-news editor opens on: the prompt shown while no areas are picked, or the
 * editor of the picked areas.
 */
enum class Screen {
    EMPTY_IDS_LIST,
    EDITOR,
}
