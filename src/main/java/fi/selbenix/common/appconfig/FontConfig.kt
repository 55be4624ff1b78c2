package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A font named in the app config: the font's name and its size in sp. */
@Serializable
data class FontConfig(
    @SerialName("name")
    @SerializedName("name")
    val name: String,
    @SerialName("size")
    @SerializedName("size")
    val size: Double,
)
