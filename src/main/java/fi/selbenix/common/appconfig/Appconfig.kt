/*
 * Holds an application configuration read from JSON, with each property bound to a snake_case key
 * through Gson's SerializedName annotation, so Kotlin property names can differ from the keys, as
 * with enableCrosswords read from "editions_enable_crosswords". URL-typed fields are built from
 * their JSON strings into java.net.URL objects when parsed. Most entries are nullable and describe
 * optional endpoints, flags or nested configurations such as push notifications and HTTP
 * analytics. Because it is a data class, equality, hashing and copy are derived from every
 * constructor property.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL

/**
 * Only five properties are declared non-nullable: distApiVersion, appContentUrl,
 * appContentCompositions, bookPrefixUrl and the list type itself, so callers read these directly
 * while every other value needs a null check before use. The Boolean? flags carry three states, so
 * true, false and absent must be told apart, for example with isNetworkErrorReportingDisabled ==
 * true. Renaming a property is harmless, but changing a SerializedName string changes which JSON
 * key fills it.
 */
data class Appconfig(
    @SerializedName("server_name") val serverName: String?,
    @SerializedName("dist_api_version") val distApiVersion: Int,
    @SerializedName("app_content_url") val appContentUrl: URL,
    @SerializedName("app_content_slim_url") val appContentSlimUrl: URL?,
    @SerializedName("app_content_compositions") val appContentCompositions: List<String>,
    @SerializedName("book_prefix_url") val bookPrefixUrl: URL,
    @SerializedName("book_access_prefix_url") val bookAccessPrefixUrl: URL?,
    @SerializedName("album_prefix_url") val albumPrefixUrl: URL?,
    @SerializedName("album_access_prefix_url") val albumAccessPrefixUrl: URL?,
    @SerializedName("playlist_prefix_url") val playlistPrefixUrl: URL?,
    @SerializedName("podcast_prefix_url") val podcastPrefixUrl: URL?,
    @SerializedName("alert") val alert: AlertDescription?,
    @SerializedName("epaper_ad_placement_mode") val epaperAdPlacementMode: String?,
    @SerializedName("richie_app_id") val richieAppId: String?,
    @SerializedName("key") val key: String?,
    @SerializedName("iv") val iv: String?,
    @SerializedName("editions_issue_metadata_url") val editionsIssueMetadataUrl: URL?,
    @SerializedName("ratings_prefix_url") val ratingsPrefixUrl: URL?,
    @SerializedName("editions_issue_list_url") val editionsIssueListUrl: URL?,
    @SerializedName("reading_list_sync_url") val readingListSyncUrl: URL?,
    @SerializedName("editions_enable_crosswords") val enableCrosswords: Boolean?,
    @SerializedName("reading_position_sync_url") val readingPositionSyncUrl: URL?,
    @SerializedName("read_books_list_sync_url") val readBooksListSyncUrl: URL?,
    @SerializedName("customer_recommendations_url") val customerRecommendationUrl: URL?,
    @SerializedName("product_recommendations_url") val productRecommendationUrl: URL?,
    @SerializedName("playlists_sync_url") val playlistsSyncUrl: URL?,
    @SerializedName("track_metadata_url") val trackMetadataUrl: URL?,
    @SerializedName("editions_issue_list_url_template") val editionsIssueListUrlTemplate: String?,
    @SerializedName("editions_orgs") val editionsOrgs: List<String>?,
    @SerializedName("disable_network_error_reporting") val isNetworkErrorReportingDisabled: Boolean?,
    @SerializedName("composition_prefix_url") val compositionPrefixUrl: URL?,
    @SerializedName("push_notifications_configuration") val pushNotificationConfig: PushNotificationsConfiguration?,
    /* Url to the entitlements worker service */
    @SerializedName("entitlements_worker_url") val entitlementsWorkerUrl: URL?,
    @SerializedName("privacy_policy_url") val privacyPolicyUrl: URL?,
    @SerializedName("terms_of_use_url") val termsOfUseUrl: URL?,
    @SerializedName("feedback_url") val feedbackUrl: URL?,
    @SerializedName("web_forgot_password_url") val forgotPasswordUrl: URL?,
    @SerializedName("manage_account_url") val manageAccountUrl: URL?,
    @SerializedName("faq_url") val faqUrl: URL?,
    /* Prefix url of the email verification service */
    @SerializedName("emailverify_prefix_url") val emailverifyPrefixUrl: URL?,
    @SerializedName("access_token_verify_url") val accessTokenVerifyUrl: URL?,
    @SerializedName("contact_url") val contactUrl: URL?,

    /* Analytics configuration */
    @SerializedName("analytics_configuration") val analyticsConfig: HttpAnalyticsConfiguration?

)
