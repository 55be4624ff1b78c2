package fi.selbenix.booklibraryui.metadata

/** Where a metadata result came from. */
enum class ResultSource {
    DISK,
    NETWORK,
}
