package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What kind of item a metadata entry describes. BOOK stays first: a details screen opened without a
 * kind argument reads ordinal 0.
 */
@Serializable
enum class MediaKind {
    @SerialName("book") @SerializedName("book") BOOK,
    @SerialName("album") @SerializedName("album") ALBUM,
    @SerialName("playlist") @SerializedName("playlist") PLAYLIST,
    @SerialName("podcast") @SerializedName("podcast") PODCAST,
}
