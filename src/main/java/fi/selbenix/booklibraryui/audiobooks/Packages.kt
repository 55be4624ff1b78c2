package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName

data class Packages(
    @SerializedName("richie-multi-1") val drmAsset: AudioAsset?,
    @SerializedName("richie-clear-1") val clearAsset: AudioAsset?
) {
    /**
     * The DRM package wins over the clear one. Null only when both are absent.
     */
    val asset: AudioAsset?
        get() = drmAsset ?: clearAsset
}
