/*
 * Holds the optional AUDIO key identifier under one JSON name for both Gson and
 * kotlinx.serialization.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyIdentifiers(
    @SerializedName("AUDIO") @SerialName("AUDIO") val audio: String?
)
