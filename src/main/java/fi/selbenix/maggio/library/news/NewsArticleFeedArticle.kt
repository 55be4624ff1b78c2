package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * The full description of one article from the remote articles service
 * (`<base>/<publisherId>/<contentHash>/article.json`): its files, photo galleries, share link and
 * the whole JSON object as [rawValues] (for analytics and the page's injected context).
 */
data class NewsArticleFeedArticle(
    @SerializedName("publisher_id") val publisherId: String,
    @SerializedName("content_hash") val contentHash: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("share_link_url") val shareLinkUrl: String?,
    @SerializedName("assets") val assets: List<NewsAsset>?,
    @SerializedName("photo_galleries") val photoGalleries: List<List<NewsPhoto>>?,
    @Transient val rawValues: Map<String, Any>? = null,
) : Serializable
