package fi.selbenix.booklibraryui.feed

/** Where content is taken from first: the local copy (falling back to the network) or the network. */
enum class SourcePreference {
    LOCAL,
    NETWORK,
}
