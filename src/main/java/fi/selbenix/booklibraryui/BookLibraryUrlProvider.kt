package fi.selbenix.booklibraryui

import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import java.net.URL

/**
 * The content server URLs of the books library, read from the current app config on every access
 * (null while there is no config or the key is absent).
 */
class BookLibraryUrlProvider(private val appconfigStore: AppconfigStore<BooksConfig>) {
    private val config: BooksConfig? get() = appconfigStore.appconfig

    val compositionPrefixUrl: URL? get() = config?.compositionPrefixUrl
    val bookPrefixUrl: URL? get() = config?.bookPrefixUrl
    val bookAccessPrefixUrl: URL? get() = config?.bookAccessPrefixUrl
    val albumPrefixUrl: URL? get() = config?.albumPrefixUrl
    val albumAccessPrefixUrl: URL? get() = config?.albumAccessPrefixUrl
    val playlistPrefixUrl: URL? get() = config?.playlistPrefixUrl
    val podcastPrefixUrl: URL? get() = config?.podcastPrefixUrl
    val podcastQueryUrl: URL? get() = config?.podcastQueryUrl
}
