package fi.selbenix.booklibraryui.audiobooks

/** What the audiobook library's startup did beyond setting itself up. */
sealed class StartupEvent {
    /** A library in an older, incompatible layout was found and deleted. */
    object LibraryDeleted : StartupEvent()
}
