package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The appconfig's `analytics_configuration`: where the HTTP event logger posts events, and the
 * settings of the external (third-party) loggers by type ("firebase", "userreport", "parsely").
 * Annotated for both kotlinx.serialization and Gson with the same JSON names.
 */
@Serializable
data class HttpAnalyticsConfiguration(
    /** The endpoint events are posted to; without it no events are posted. */
    @SerialName("url")
    @SerializedName("url")
    @Serializable(with = OptionalUrlSerializer::class)
    val url: URL? = null,
    /** Each external logger's settings by name; a listed type adds that logger. */
    @SerialName("external")
    @SerializedName("external")
    val external: Map<String, Map<String, String>>? = null,
)
