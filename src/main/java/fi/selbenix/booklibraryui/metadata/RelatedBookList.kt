package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One named list of related items, shown under [displayName]. */
@Serializable
data class RelatedBookList(
    @SerializedName("name") @SerialName("name") val name: String,
    @SerializedName("display_name") @SerialName("display_name") val displayName: String,
    @SerializedName("books") @SerialName("books") val books: List<Guid> = emptyList(),
)
