package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

/**
 * The app config's news settings: where section fronts of universal links live, the script that
 * parses universal links, the remote articles service, and when feeds are cached for offline
 * reading (Wi-Fi only when not set).
 */
data class NewsConfig(
    @SerializedName("section_base_url") val sectionBaseUrl: String?,
    @SerializedName("universal_link_parser_js") val universalLinkParserJs: String?,
    @SerializedName("remote_articles_config") val remoteArticlesConfig: RemoteArticlesConfig?,
    @SerializedName("offline_download_mode") val offlineDownloadMode: NewsOfflineDownloadMode? = null,
    /** The list service (List API) that keeps the signed-in user's saved articles. */
    @SerializedName("saved_articles_list_url") val savedArticlesListUrl: String? = null,
)

/**
 * The remote articles service: articles are fetched from under [remoteArticlesDownloadBaseUrl]
 * (see [NewsNetworking]).
 */
data class RemoteArticlesConfig(
    @SerializedName("remote_articles_download_base_url") val remoteArticlesDownloadBaseUrl: String?,
)
