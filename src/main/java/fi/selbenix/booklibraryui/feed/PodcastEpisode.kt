/*
 * Models one podcast episode decoded by kotlinx.serialization from a JSON object with snake_case
 * keys, and presents it through the Metadata interface. Raw nullable values such as cover sizes
 * stay private and are exposed through overrides with defaults. The media-type flags are fixed
 * constants. Free availability is worked out from the current clock on each read, so it can change
 * between calls.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Guid, URL and Date fields need the named custom serializers. The top-level rssGuid and
 * analyticsData.rssGuid are decoded independently of each other.
 */
@Serializable
data class PodcastEpisode(
    @SerialName("guid") @Serializable(with = GuidSerializer::class) override val guid: Guid,
    @SerialName("title") override val title: String,
    @SerialName("series_title") val seriesTitle: String?,
    @SerialName("series_guid") @Serializable(with = GuidSerializer::class) val seriesGuid: Guid,
    @SerialName("author") val author: String?,
    @SerialName("description") override val description: String?,
    @SerialName("html_description") val htmlDescription: String?,
    @SerialName("cover_url") @Serializable(with = OptionalUrlSerializer::class)
    override val coverUrl: URL?,
    @SerialName("cover_width") private val _coverWidth: Int?,
    @SerialName("cover_height") private val _coverHeight: Int?,
    @SerialName("audio_url") @Serializable(with = OptionalUrlSerializer::class)
    val audioUrl: URL?,
    @SerialName("last_modified")
    @Serializable(with = DateSerializer::class)
    val lastModifiedDate: Date?,
    @SerialName("publication_date")
    @Serializable(with = DateSerializer::class)
    override val publicationDate: Date?,
    @SerialName("audio_duration") override val audioDuration: Int?,
    @SerialName("audio_length") val audioLength: Long?,
    @SerialName("audio_pkgs")
    val packages: Packages?,
    @SerialName("availability_periods")
    val availabilityPeriods: List<AvailabilityPeriod>?,
    @SerialName("rss_guid")
    val rssGuid: String?,
    @SerialName("analytics_data")
    val analyticsData: AnalyticsData?,
) : Metadata {
    // These flags do not depend on packages or audioUrl. hasAudio stays true even when both are
    // null.
    override val kind: MediaKind get() = MediaKind.PODCAST
    override val authorOrArtist: String? get() = author
    override val hasAudio: Boolean get() = true
    override val hasEpub: Boolean get() = false
    override val hasAudiobook: Boolean get() = false
    override val hasEpub3: Boolean get() = false
    override val hasEdition: Boolean get() = false
    override val isMusic: Boolean get() = false
    override val isPodcast: Boolean get() = true

    // A missing cover_width or cover_height reads as 0 rather than null.
    override val coverWidth: Int get() = _coverWidth ?: 0
    override val coverHeight: Int get() = _coverHeight ?: 0

    // This is true only when packages is present and its asset is non-null.
    val hasAudioPackages: Boolean
        get() = packages?.asset != null

    // Both dates are non-null, so a period in JSON without start_date or end_date fails to decode.
    @Serializable
    data class AvailabilityPeriod(
        @SerialName("type") val type: Type,
        @SerialName("start_date") @Serializable(with = DateSerializer::class) val startDate: Date,
        @SerialName("end_date") @Serializable(with = DateSerializer::class) val endDate: Date,
    ) : java.io.Serializable {
        /**
         * JSON carries these values as the strings "free" and "paid".
         */
        @Serializable
        enum class Type {
            @SerialName("free") FREE,
            @SerialName("paid") PAID,
        }
    }

    @Serializable
    data class AnalyticsData(
        @SerialName("rss_guid") val rssGuid: String?,
    ) : java.io.Serializable

    // Only the first period that is active right now decides the result.
    override val isFreelyAvailable: Boolean get() = availabilityPeriods?.let { periods ->
        val now = Date()
        // Both bounds are strict, so a period starting exactly now does not count yet. A null list
        // or no active period gives a null type, which makes the result false, as does an active
        // PAID period.
        periods.firstOrNull { now.after(it.startDate) && now.before(it.endDate) }
    }?.type == AvailabilityPeriod.Type.FREE

}
