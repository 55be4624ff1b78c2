package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

/**
 * One welcome view of the app config (`show_on_launch_configurations`): the asset pack page
 * [asset] shown over the library at launch, at most [displayLimit] times in all (default once) and
 * at most once per app start. [signedOutOnly]: only while the user is not signed in;
 * [withoutAccessOnly]: only while the user has no access to the paid content. [identifier] names
 * the view in the display record, so a new identifier starts a new count.
 */
data class ShowOnLaunchConfiguration(
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("asset") val asset: String?,
    @SerializedName("display_limit") val displayLimit: Int? = null,
    @SerializedName("signed_out_only") val signedOutOnly: Boolean? = null,
    @SerializedName("without_access_only") val withoutAccessOnly: Boolean? = null,
) {
    /** The key of the display record: the identifier, else the asset name. */
    val recordKey: String?
        get() = identifier?.takeIf { it.isNotEmpty() } ?: asset?.takeIf { it.isNotEmpty() }

    val maximumDisplayCount: Int
        get() = displayLimit ?: 1
}
