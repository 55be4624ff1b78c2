package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One audio file of an item, as given in the download info (Gson) and in podcast feeds (kotlinx).
 */
@Serializable
data class AudioAsset(
    @SerializedName("asset_id") @SerialName("asset_id") val assetId: Guid? = null,
    @SerializedName("key_ids") @SerialName("key_ids") val keyIds: Map<String, String>? = null,
    @SerializedName("url") @SerialName("url") @Serializable(with = UrlSerializer::class) val url: URL,
    @SerializedName("duration") @SerialName("duration") val duration: Int = 0,
    @SerializedName("length") @SerialName("length") val byteLength: Long = 0,
    @SerializedName("audio_format") @SerialName("audio_format") private val _audioFormat: Int? = null,
) {
    /** The JSON value is an ordinal into [AudioFormat]; a missing value means DASH. */
    val audioFormat: AudioFormat
        get() = _audioFormat?.let { AudioFormat.entries[it] } ?: AudioFormat.DASH

    /** The key id of the audio track (JSON key "AUDIO" of "key_ids"), null for clear audio. */
    val audioKeyId: String?
        get() = keyIds?.get("AUDIO")

    val hasDrm: Boolean
        get() = audioKeyId != null
}
