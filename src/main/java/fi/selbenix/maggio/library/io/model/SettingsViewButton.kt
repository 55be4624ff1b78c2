package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A button of a settings page extra group: opens [url] in the browser (`external_url`) or the
 * asset pack's HTML page [asset] (`html_asset`). A `logged_in_only` button shows only to a
 * signed-in user.
 */
data class SettingsViewButton(
    @SerializedName("title") val title: String? = null,
    @SerializedName("type") private val typeName: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("asset") val asset: String? = null,
    @SerializedName("logged_in_only") val loggedInOnly: Boolean = false,
) {
    /** What the button opens; a missing or unknown `type` is [Type.UNKNOWN]. */
    val type: Type
        get() = Type.entries.firstOrNull { it.jsonName == typeName } ?: Type.UNKNOWN

    enum class Type(val jsonName: String?) {
        EXTERNAL_URL("external_url"),
        HTML_ASSET("html_asset"),
        UNKNOWN(null),
    }
}
