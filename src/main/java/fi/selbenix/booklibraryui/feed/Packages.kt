/*
 * Models a feed entry's audio packages, where a DRM asset, a clear asset, both or neither may
 * appear.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Packages(
    @SerializedName("richie-multi-1") @SerialName("richie-multi-1") val drmAsset: AudioAsset? = null,
    @SerializedName("richie-clear-1") @SerialName("richie-clear-1") val clearAsset: AudioAsset? = null
) {
    /**
     * Prefers the DRM asset, falls back to the clear one, and is null when neither is present.
     */
    val asset: AudioAsset?
        get() = drmAsset ?: clearAsset
}
