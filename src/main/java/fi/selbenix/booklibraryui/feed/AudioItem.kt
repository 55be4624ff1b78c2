package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One track of an album, audiobook or playlist: its identity, titles, credits and audio file. */
@Serializable
data class AudioItem(
    @SerializedName("guid") @SerialName("guid") val guid: Guid,
    @SerializedName("title") @SerialName("title") val title: String? = null,
    @SerializedName("artist") @SerialName("artist") val artist: String? = null,
    @SerializedName("audio_asset") @SerialName("audio_asset") val audioAsset: AudioAsset? = null,
    /** Length in seconds. */
    @SerializedName("duration") @SerialName("duration") val duration: Int? = null,
    @SerializedName("composed_by") @SerialName("composed_by") val composedBy: String? = null,
    @SerializedName("lyrics_by") @SerialName("lyrics_by") val lyricsBy: String? = null,
    @SerializedName("arranged_by") @SerialName("arranged_by") val arrangedBy: String? = null,
)
