package fi.selbenix.maggio.library.analytics

/**
 * The screen-id bookkeeping LibraryAnalytics keeps next to the session; its members come with the
 * screen trackers that use them.
 */
class ScreenIdCoordinator
