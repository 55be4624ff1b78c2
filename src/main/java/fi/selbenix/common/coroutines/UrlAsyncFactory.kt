package fi.selbenix.common.coroutines

/** [URLAsyncFactory] under the name some callers use. */
typealias UrlAsyncFactory = URLAsyncFactory
