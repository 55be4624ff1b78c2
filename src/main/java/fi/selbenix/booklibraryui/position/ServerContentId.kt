package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Identifies a content on the position sync server: its uuid and media type.
 */
data class ServerContentId(
    @SerializedName("content_id")
    val contentId: UUID,
    @SerializedName("media_type")
    val mediaType: MediaType
)
