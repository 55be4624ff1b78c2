package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * The app config's texts for the alert shown when a news article cannot be opened without access;
 * a missing one falls back to the app's own string.
 */
data class NoNewsAccessPaywallConfiguration(
    @SerializedName("title") val title: String?,
    @SerializedName("text") val text: String?,
)
