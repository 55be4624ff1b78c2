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

/** The app config's `paywall_configuration`: the paywall's display texts. */
data class PaywallConfiguration(
    @SerializedName("paywall_display_configuration") val paywallDisplayConfiguration: PaywallDisplayConfiguration?,
)

data class PaywallDisplayConfiguration(
    @SerializedName("no_news_access_paywall_configuration") val noNewsAccessPaywallConfiguration: NoNewsAccessPaywallConfiguration?,
)
