package fi.selbenix.booklibraryui.feed

/**
 * What a content screen shows: the loading spinner, the loaded content or the error overlay with
 * its retry button.
 */
enum class ViewState {
    LOADING,
    CONTENT,
    ERROR,
}
