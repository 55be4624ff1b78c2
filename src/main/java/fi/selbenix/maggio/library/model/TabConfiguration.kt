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
    /** The product tags of a latest-issues page; its news feed is laid out inside that page. */
    @SerializedName("main_product_tags") val mainProductTags: List<String>? = null,
    /** The products a product page shows; a news feed there is embedded in the page. */
    @SerializedName("product_tags") val productTags: List<String>? = null,
    @SerializedName("product_tag") val productTag: String? = null,
    /** The tab's analytics data: a JSON object (as a string) its section's events carry. */
    @SerializedName("analytics_data") val analyticsData: String? = null,
)
