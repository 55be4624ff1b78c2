package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A position of this device waiting to be uploaded.
 */
data class UploadablePosition(
    @SerializedName("content_key")
    val serverContentId: ServerContentId,
    @SerializedName("device_key")
    val deviceKey: String,
    val position: Position,
    val time: Date
)
