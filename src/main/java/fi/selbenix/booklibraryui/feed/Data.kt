/*
 * Gson model of the feed's data object; book lists are read through BookListDeserializer, and
 * albums and playlists are nullable for when the JSON leaves them out.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.metadata.BookMetadata

internal data class Data(
    @SerializedName("books") val books: List<BookMetadata>,
    @SerializedName("book_lists") @JsonAdapter(BookListDeserializer::class) val bookLists: List<BookList>,
    @SerializedName("albums") val albums: List<BookMetadata>?,
    @SerializedName("playlists") val playlists: List<BookMetadata>?,
)
