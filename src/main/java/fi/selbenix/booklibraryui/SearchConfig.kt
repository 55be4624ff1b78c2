package fi.selbenix.booklibraryui

/**
 * The book search service, from the "searchConfig" object of the books library's appconfig JSON
 * (read with Gson, like [BookLibraryAppconfig]). [url] is the address the search queries go to.
 */
data class SearchConfig(
    val url: String,
)
