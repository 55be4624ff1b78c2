package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName

/**
 * The JSON key is the uppercase "AUDIO". It is null when absent.
 */
data class KeyIdentifiers(
    @SerializedName("AUDIO") val audio: String?
)
