package fi.selbenix.booklibraryui.feed

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A podcast series with its episodes, the "data" object of a podcast feed. */
@Serializable
data class Podcast(
    @SerialName("guid") @Serializable(with = GuidSerializer::class) val guid: Guid,
    @SerialName("title") val title: String,
    @SerialName("description") val description: String? = null,
    @SerialName("html_description") val htmlDescription: String? = null,
    @SerialName("cover_url") @Serializable(with = OptionalUrlSerializer::class) val coverUrl: URL? = null,
    @SerialName("cover_width") val coverWidth: Int? = null,
    @SerialName("cover_height") val coverHeight: Int? = null,
    @SerialName("episodes") val episodes: List<PodcastEpisode>? = null,
)
