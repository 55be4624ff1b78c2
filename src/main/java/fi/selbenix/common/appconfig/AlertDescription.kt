package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An alert the app config asks the app to show on launch, e.g. to urge an update. Annotated for
 * both kotlinx.serialization and Gson with the same JSON names.
 */
@Serializable
data class AlertDescription(
    @SerialName("identifier")
    @SerializedName("identifier")
    val identifier: String,
    @SerialName("title")
    @SerializedName("title")
    val title: String,
    @SerialName("buttons")
    @SerializedName("buttons")
    val buttons: List<Button>,
    @SerialName("nag_type")
    @SerializedName("nag_type")
    val nagType: NagType,
    /** The newest build (version code) that shows the alert; null shows it on every build. */
    @SerialName("max_version")
    @SerializedName("max_version")
    val maxVersion: Int? = null,
) {
    @Serializable
    data class Button(
        @SerialName("title")
        @SerializedName("title")
        val title: String,
        /** The page a tap opens; null only closes the alert. */
        @SerialName("actionURL")
        @SerializedName("actionURL")
        @Serializable(with = OptionalUrlSerializer::class)
        val actionUrl: URL? = null,
    )

    @Serializable
    enum class NagType {
        /** Shown again on every launch (at most every five minutes). */
        @SerialName("always")
        @SerializedName("always")
        ALWAYS,

        /** Shown once per alert identifier. */
        @SerialName("once")
        @SerializedName("once")
        ONCE,

        /** Shown on every launch, and any answer closes the app. */
        @SerialName("always_quit")
        @SerializedName("always_quit")
        ALWAYS_QUIT,
    }
}
