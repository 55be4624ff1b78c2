package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.CompositionMember
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The related content of a book: rows laid out like a composition's ([members]), each showing one of
 * the named [bookLists] or the recommendations service's answer to the row's request.
 */
@Serializable
data class Related(
    @SerializedName("members") @SerialName("members") val members: List<CompositionMember>? = null,
    @SerializedName("book_lists") @SerialName("book_lists") val bookListsInOrder: List<RelatedBookList>? = null,
) {
    /** The book lists by name, as the rows name them in [CompositionMember.bookListName]. */
    val bookLists: Map<String, RelatedBookList>
        get() = bookListsInOrder.orEmpty().associateBy { it.name }
}
