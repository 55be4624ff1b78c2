package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/** One tab of the app config's `tab_configurations`. */
data class TabConfiguration(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("title") val title: String?,
    @SerializedName("type") val type: String?,
    /** The tab's news feed, for news tabs. */
    @SerializedName("news_feed_config") val newsFeedConfig: NewsFeedClientConfiguration? = null,
)
