package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/** One tab of the app config's `tab_configurations`. */
data class TabConfiguration(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("title") val title: String?,
    @SerializedName("type") val type: String?,
)
