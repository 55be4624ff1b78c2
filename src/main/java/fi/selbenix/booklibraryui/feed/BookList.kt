package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A named list of items (a category or a row of a composition). */
@Serializable
data class BookList(
    @SerializedName("name") @SerialName("name") val name: String,
    @SerializedName("display_name") @SerialName("display_name") val displayName: String? = null,
    @SerializedName("books") @SerialName("books") val books: List<Guid> = emptyList(),
)
