package fi.selbenix.booklibraryui

/** Where RelatedItemsProcessor takes the recommendations from: fetched anew, or the cached copy. */
enum class RecommendationsSource {
    NETWORK,
    DISK,
}
