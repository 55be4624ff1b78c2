package fi.selbenix.booklibraryui.controllers

/**
 * The ways the user's library can be filtered (LibraryFilterController.apply); the library tab
 * offers a choice of them.
 */
enum class Filter {
    ALL,
    AUDIOBOOKS,
    EBOOKS,
    CURRENTLY_READING,
    COMPLETED,
    DOWNLOADED,
    MUSIC,
    PLAYLISTS,
    PODCASTS,
    UPCOMING,
}
