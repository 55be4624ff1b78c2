/*
 * Records one reading position for a content item on a device; Gson maps the snake_case JSON keys
 * onto these properties.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.Date

data class ContentPosition(
    @SerializedName("content_key")
    val serverContentId: ServerContentId,
    @SerializedName("device_key")
    val deviceKey: String,
    @SerializedName("device_name")
    val deviceName: String,
    val position: Position,
    val time: Date
)
