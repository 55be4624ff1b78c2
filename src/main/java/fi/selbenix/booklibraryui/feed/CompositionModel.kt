package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.library.metadataWithOtherFormats
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.MetadataSerializer
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.common.Guid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A composition: the rows ([Composition.members]) of a library tab, the book lists they show and
 * the metadata of the listed items. [updateExtraProperties] must run after decoding.
 */
@Serializable
data class CompositionModel(
    @SerialName("composition") val composition: Composition,
    @SerialName("book_lists") val bookLists: List<BookList> = emptyList(),
    @SerialName("books") val items: List<@Serializable(with = MetadataSerializer::class) Metadata> = emptyList(),
) {
    @Serializable
    data class Composition(
        @SerialName("members") val members: List<CompositionMember> = emptyList(),
    )

    @Transient
    private var metadataByGuid: Map<Guid, Metadata> = emptyMap()

    /** Indexes the items by guid; called once the model is read. */
    fun updateExtraProperties() {
        metadataByGuid = items.associateBy { it.guid }
    }

    /** The metadata this composition has for [guids], in their order; guids it lacks are skipped. */
    fun books(guids: Collection<Guid>): List<Metadata> = guids.mapNotNull { metadataByGuid[it] }

    /** The items of the named book list, with a book's formats merged; null for an unknown list. */
    fun bookListBooks(listIdentifier: String): List<Metadata>? =
        bookLists.find { it.name == listIdentifier }?.let { bookList ->
            mergeMetadataToList(metadataWithOtherFormats(bookList.books) { metadataByGuid[it] }, metadataByGuid)
        }
}
