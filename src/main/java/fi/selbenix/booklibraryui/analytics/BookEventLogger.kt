package fi.selbenix.booklibraryui.analytics

import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy

/**
 * Logs the books' events ("Did open book details view", "Did start reading book"...) to the
 * library's event logger, with the book's guid, title, author, kind and categories, then the
 * given attributes, then the host's extra attributes (which replace an attribute of the same name).
 */
class BookEventLogger internal constructor(
    private val bookLibrary: BookLibrary,
    private val eventLogger: LibraryEventLogger,
    private val metadataProvider: BookMetadataProvider,
    private val bookLibraryCategories: BookLibraryCategories,
) {
    private fun send(name: String, guid: Guid, metadata: Metadata?, bookType: BookType?, attributes: Map<String, Any>?) {
        val event = Event.create(name)
        event.setAttribute("BookGuid", guid.toString())
        bookType?.let { event.setAttribute("BookType", it.toString()) }
        metadata?.let {
            event.setAttribute("BookTitle", it.title)
            event.setAttribute("BookAuthor", it.authorOrArtist)
            event.setAttribute("BookKind", it.kind.name.lowercase())
        }
        // Null until the categories composition has arrived; then the names of the categories
        // whose book lists hold the book.
        bookLibraryCategories.categoriesForBook(listOf(guid))?.let { event.setAttribute("BookCategories", it) }
        attributes?.forEach { (key, value) -> event.setAttribute(key, value) }
        bookLibrary.analyticsExtraAttributes?.forEach { (key, value) -> event.setAttribute(key, value) }
        eventLogger.onEvent(event)
    }

    fun logEvent(name: String, metadata: Metadata, attributes: Map<String, Any>? = null) {
        send(name, metadata.guid, metadata, null, attributes)
    }

    /**
     * The book's metadata is looked up first (disk, then network); the event is sent without it
     * when there is none.
     */
    fun logEvent(name: String, guid: Guid, bookType: BookType, attributes: Map<String, Any>? = null) {
        metadataProvider.anySourceMetadata(guid).subscribeBy { metadata ->
            send(name, guid, metadata.value, bookType, attributes)
        }
    }
}
