package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The books library's view of the appconfig (kotlinx), with the JSON names of [Appconfig].
 * Every key is optional: a service whose URL is missing is simply not configured.
 */
@Serializable
data class BooksConfig(
    @SerialName("app_content_compositions")
    val appContentCompositions: List<String>? = null,
    @SerialName("composition_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val compositionPrefixUrl: URL? = null,
    @SerialName("book_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val bookPrefixUrl: URL? = null,
    @SerialName("book_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val bookAccessPrefixUrl: URL? = null,
    @SerialName("album_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val albumPrefixUrl: URL? = null,
    @SerialName("album_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val albumAccessPrefixUrl: URL? = null,
    @SerialName("playlist_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val playlistPrefixUrl: URL? = null,
    @SerialName("podcast_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val podcastPrefixUrl: URL? = null,
    @SerialName("podcast_query_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val podcastQueryUrl: URL? = null,
    @SerialName("ratings_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val ratingsPrefixUrl: URL? = null,
    @SerialName("reading_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readingListSyncUrl: URL? = null,
    @SerialName("reading_position_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readingPositionSyncUrl: URL? = null,
    @SerialName("read_books_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readBooksListSyncUrl: URL? = null,
    @SerialName("customer_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val customerRecommendationUrl: URL? = null,
    @SerialName("product_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val productRecommendationUrl: URL? = null,
    @SerialName("playlists_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val playlistsSyncUrl: URL? = null,
    @SerialName("track_metadata_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val trackMetadataUrl: URL? = null,
    @SerialName("editions_issue_metadata_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val editionsIssueMetadataUrl: URL? = null,
    @SerialName("editions_issue_list_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val editionsIssueListUrl: URL? = null,
    @SerialName("alert")
    val alert: AlertDescription? = null,
    @SerialName("analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration? = null,
) {
    /**
     * True when the config names an Editions issue feed (metadata or list URL): the app then
     * relies on Editions, so a failed Editions init fails the library content.
     */
    val hasRequiredEditionsProperties: Boolean
        get() = editionsIssueMetadataUrl != null || editionsIssueListUrl != null
}
