package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Guid
import java.net.URL

data class AudioAsset(
    @SerializedName("asset_id") val assetId: Guid?,
    @SerializedName("key_ids") val keyIds: KeyIdentifiers?,
    @SerializedName("url") val url: URL,
    @SerializedName("duration") val duration: Int,
    @SerializedName("length") val byteLength: Long,
    @SerializedName("audio_format") private val _audioFormat: Int?
) {
    val audioFormat: AudioFormat
        get() = if (_audioFormat != null) {
            // The JSON value is an ordinal into AudioFormat, so reordering the enum changes its
            // meaning. An out-of-range value throws.
            AudioFormat.values()[_audioFormat]
        } else {
            // A missing format means DASH.
            AudioFormat.DASH
        }

    val audioKeyId: String?
        get() = keyIds?.audio

    val hasDrm: Boolean
        get() = audioKeyId != null
}
