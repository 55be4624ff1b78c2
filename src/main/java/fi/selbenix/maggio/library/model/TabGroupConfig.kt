package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/** One group of the app config's `tab_groups`: a named set of tabs, by their identifiers. */
data class TabGroupConfig(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("name") val name: String?,
    @SerializedName("tab_identifiers") val tabIdentifiers: List<String>?,
)
