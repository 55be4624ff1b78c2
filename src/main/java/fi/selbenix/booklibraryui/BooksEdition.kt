package fi.selbenix.booklibraryui

/**
 * The library's Editions issue ([Edition]), under a name that tells it apart from the Editions
 * SDK's own fi.selbenix.editions.Edition where a file uses both.
 */
typealias BooksEdition = Edition
