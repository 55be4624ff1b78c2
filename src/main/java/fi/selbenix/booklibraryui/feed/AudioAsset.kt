/*
 * Describes one audio file entry that both Gson and kotlinx.serialization read from JSON, with
 * snake_case keys mapped to properties. Only url has no default, so it is the one required field.
 * The getters turn the raw format number into an AudioFormat and derive DRM status from the audio
 * key id.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.audiobooks.KeyIdentifiers
import fi.selbenix.common.Guid
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudioAsset(
    @SerializedName("asset_id") @SerialName("asset_id") val assetId: Guid? = null,
    @SerializedName("key_ids") @SerialName("key_ids") val keyIds: KeyIdentifiers? = null,
    @SerializedName("url") @SerialName("url") @Serializable(with = UrlSerializer::class) val url: URL,
    @SerializedName("duration") @SerialName("duration") val duration: Int = 0,
    @SerializedName("length") @SerialName("length") val byteLength: Long = 0,
    @SerializedName("audio_format") @SerialName("audio_format") private val _audioFormat: Int? = null
) {
    /**
     * Recomputed from the private raw field on every access.
     */
    val audioFormat: AudioFormat
        get() = if (_audioFormat != null) {
            // The JSON value is an ordinal into AudioFormat, so reordering the enum changes its
            // meaning. An out-of-range value throws.
            AudioFormat.values()[_audioFormat]
        } else {
            // A missing format means DASH.
            AudioFormat.DASH
        }

    /**
     * Null when keyIds is absent or its audio value is null.
     */
    val audioKeyId: String?
        get() = keyIds?.audio

    /**
     * Example: keyIds present with audio null gives false.
     */
    val hasDrm: Boolean
        get() = audioKeyId != null
}
