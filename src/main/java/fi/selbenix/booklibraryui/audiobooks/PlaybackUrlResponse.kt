package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName
import java.net.URL

/** The answer of a playback URL request: `{"url": "<the playable manifest or file>"}`. */
data class PlaybackUrlResponse(
    @SerializedName("url") val url: URL,
)
